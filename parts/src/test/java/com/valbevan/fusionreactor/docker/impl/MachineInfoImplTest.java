package com.valbevan.fusionreactor.docker.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MachineInfoImplTest {

    private static final String ID = "3f2a9c0b1d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8";

    /** The machine info with /proc/self/cgroup holding the given text, as the kernel gives it. */
    private static MachineInfoImpl withCgroups(final String cgroupFile) {
        return new MachineInfoImpl() {
            @Override
            public IResponse readFile(String file) {
                if (!file.equals("/proc/self/cgroup")) {
                    return super.readFile(file);
                }
                return new IResponse() {
                    public int getExitCode() { return 0; }
                    public String err() { return null; }
                    public List<String> out() { return Collections.singletonList(cgroupFile); }
                };
            }
        };
    }

    @Test
    public void dockerCgroupsGiveTheContainerIdAndControllerMap() {
        MachineInfoImpl info = withCgroups("12:memory:/docker/" + ID + "\n4:cpu,cpuacct:/docker/" + ID + "/\n0::/");

        assertEquals(Arrays.asList("12:memory:/docker/" + ID, "4:cpu,cpuacct:/docker/" + ID + "/", "0::/"), info.getCGroups());
        assertEquals(ID, info.getFullContainerID(info.getCGroups()));
        assertEquals(ID.substring(0, 12), info.getContainerID());

        Map<String, String> map = info.getCgroupMap();
        assertEquals("/docker/" + ID, map.get("memory"));
        assertEquals("/docker/" + ID + "/", map.get("cpuacct"));
        assertEquals("/docker/" + ID + "/", info.getCgroup("cpu"));
        assertEquals("/", map.get(""));
    }

    @Test
    public void kubernetesLinesAreReadOnlyOnceKubernetesIsDetected() {
        String line = "0::/kubepods.slice/kubepods-burstable.slice/kubepods-burstable-pod1.slice/cri-containerd-" + ID + ".scope";
        MachineInfoImpl info = withCgroups(line);

        // not (yet) detected as Kubernetes: the line holds neither "docker" nor "ecs"
        assertNull(info.getFullContainerID(info.getCGroups()));

        info.detectedContainer = MachineInfoImpl.ContainerType.KUBERNETES;
        assertEquals(ID, info.getFullContainerID(info.getCGroups()));
        assertEquals(ID.substring(0, 12), info.getContainerID());
        assertNull(info.getFullContainerID(null));
    }

    @Test
    public void fileReadsAndFailedReads() throws Exception {
        File kernel = File.createTempFile("osrelease", ".txt");
        try {
            FileOutputStream out = new FileOutputStream(kernel);
            out.write("5.15.0-91-generic\n".getBytes(StandardCharsets.UTF_8));
            out.close();
            MachineInfoImpl info = new MachineInfoImpl();

            MachineInfoImpl.IResponse read = info.readFile(kernel.getPath());
            assertEquals(0, read.getExitCode());
            assertEquals("5.15.0-91-generic\n", info.getKernelData(read));
            // values read as ids lose their dots
            assertEquals("5150-91-generic\n", info.checkResponse(read));

            MachineInfoImpl.IResponse missing = info.readFile(new File(kernel.getPath() + ".missing").getPath());
            assertEquals(-1, missing.getExitCode());
            assertNull(info.checkResponse(missing));
            assertNull(info.getKernelData(missing));
        } finally {
            kernel.delete();
        }
    }
}
