package com.valbevan.fusionreactor.install;

import com.valbevan.fusionreactor.installer.SetupLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.install.i4j.InstallActionsTest.freePort;
import static com.valbevan.fusionreactor.install.i4j.InstallActionsTest.read;
import static com.valbevan.fusionreactor.install.i4j.InstallActionsTest.resetInstanceManager;
import static com.valbevan.fusionreactor.install.i4j.InstallActionsTest.write;

/**
 * The instance manager (creating, listing and changing instances), the editing of a server's start options, and
 * the host address utility.
 */
public class InstanceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    private File tomcat;

    @Before
    public void setUp() throws Exception {
        resetInstanceManager();
        home = tmp.newFolder("fr");
        write(new File(home, "etc/conf/reactor.conf"), "name=\nwebserver.port=8088\n");
        write(new File(home, "etc/lib/fusionreactor.jar"), "v1");
        new File(home, "instance").mkdirs();
        tomcat = tmp.newFolder("tomcat");
        write(new File(tomcat, "conf/web.xml"), "<web-app/>");
        new File(tomcat, "bin").mkdirs();
        new File(tomcat, "lib").mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        resetInstanceManager();
    }

    /**
     * Job: the instance manager creates an instance, lists it (also when read back by a new manager from the
     * saved list) and changes it (an update brings the new library and version).
     */
    @Test
    public void createsListsAndChangesInstances() throws Exception {
        FusionReactorInstance fi = new FusionReactorInstance();
        fi.setFusionReactorHome(home);
        fi.setServerInfo(new ServerInfo(ServerInfo.ID_TOMCAT, tomcat));
        fi.setInstanceName("default");
        fi.setReactorInstanceName("tomcat1");
        fi.setWebServerPort(freePort());
        fi.setPassword("administrator", "secret1");
        manager().createInstance(fi);

        resetInstanceManager();
        List instances = manager().getInstances();
        assertEquals(1, instances.size());
        FusionReactorInstance listed = (FusionReactorInstance) instances.get(0);
        assertEquals("tomcat1", listed.getReactorInstanceName());
        assertEquals(fi.getWebServerPort(), listed.getWebServerPort());
        assertEquals("v1", read(new File(tomcat, "lib/fusionreactor.jar")));

        write(new File(home, "etc/lib/fusionreactor.jar"), "v2");
        manager().updateInstance("TOMCAT1");
        assertEquals("v2", read(new File(tomcat, "lib/fusionreactor.jar")));
        Properties conf = new Properties();
        FileInputStream in = new FileInputStream(new File(home, "instance/tomcat1/conf/reactor.conf"));
        conf.load(in);
        in.close();
        assertEquals("9.9.9", conf.getProperty("fr.version"));
    }

    /**
     * Rule: a server start option is set the way the installer sets it (PostInstallAction.fixJvmConfig): an
     * option already there is replaced, not doubled, and the other options stay.
     */
    @Test
    public void startOptionReplacedNotDoubled() throws Exception {
        File jvmConfig = new File(tmp.getRoot(), "jvm.config");
        String option = "-Xbootclasspath/p:/opt/fr/etc/lib/fix6519088-1.0.0.jar";
        write(jvmConfig, "java.home=/opt/jre\njava.args=-server -Xmx512m " + option + " -Dx=1\n");
        for (int i = 0; i < 2; i++) {
            PropertyFileEditor ped = new PropertyFileEditor(jvmConfig);
            ped.deleteFromValue("java.args", option, "");
            ped.prependValue("java.args", option, " ");
            ped.save();
        }
        PropertyFileEditor check = new PropertyFileEditor(jvmConfig);
        String args = check.getProperty("java.args");
        assertTrue(args, args.startsWith(option + " "));
        assertEquals(args, args.indexOf(option), args.lastIndexOf(option));
        assertTrue(args, args.contains("-server -Xmx512m") && args.contains("-Dx=1"));
        assertEquals("/opt/jre", check.getProperty("java.home"));
    }

    /**
     * Rule: a server's stop command runs in the command's own folder, also when an argument holds a path.
     */
    @Test
    public void commandSplitAtItsOwnPathNotAtAnArgumentsSlash() throws Exception {
        File script = new File(tomcat, "bin/shutdown.sh");
        write(script, "#!/bin/sh\n");
        ExecArgs args = new ExecArgs(script.getPath() + " -config /opt/tomcat/conf/server.xml");
        assertEquals(script.getParent().replace('\\', '/'), args.getDirectory());
    }

    /**
     * Job: HostAddrUtility's main prints this host's IPv4 addresses and names.
     */
    @Test
    public void hostAddrUtilityPrintsAddresses() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            HostAddrUtility.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString("UTF-8");
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof java.net.Inet4Address) {
                    assertTrue(printed, printed.contains(a.getHostAddress()));
                }
            }
        }
        assertTrue(printed, printed.contains("Hostname: "));
    }

    /**
     * Rule: a newer template bundle of the same file name replaces the instance's bundle, which is not lost.
     */
    @Test
    public void newerBundleOfTheSameNameReplacesTheOldOne() throws Exception {
        File installed = tmp.newFolder("installed");
        File template = tmp.newFolder("template");
        bundle(new File(installed, "plugin.jar"), "1.0.0");
        bundle(new File(template, "plugin.jar"), "1.1.0");
        Method copyBundles = InstanceManager.class.getDeclaredMethod("copyBundles", FusionReactorInstance.class, File.class, File.class);
        copyBundles.setAccessible(true);
        copyBundles.invoke(manager(), null, installed, template);
        JarFile jar = new JarFile(new File(installed, "plugin.jar"));
        try {
            assertEquals("1.1.0", jar.getManifest().getMainAttributes().getValue("Bundle-Version"));
        } finally {
            jar.close();
        }
    }

    /**
     * Rule: a template bundle whose version cannot be compared (two parts) is still installed, not silently dropped.
     */
    @Test
    public void bundleWithTwoPartVersionIsStillInstalled() throws Exception {
        File installed = tmp.newFolder("installed");
        File template = tmp.newFolder("template");
        bundle(new File(installed, "plugin.jar"), "1.0.0");
        bundle(new File(template, "plugin.jar"), "1.1");
        Method copyBundles = InstanceManager.class.getDeclaredMethod("copyBundles", FusionReactorInstance.class, File.class, File.class);
        copyBundles.setAccessible(true);
        copyBundles.invoke(manager(), null, installed, template);
        JarFile jar = new JarFile(new File(installed, "plugin.jar"));
        try {
            assertEquals("1.1", jar.getManifest().getMainAttributes().getValue("Bundle-Version"));
        } finally {
            jar.close();
        }
    }

    private static void bundle(File file, String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "plugin");
        manifest.getMainAttributes().putValue("Bundle-Version", version);
        new JarOutputStream(new FileOutputStream(file), manifest).close();
    }

    private InstanceManager manager() throws IOException {
        Properties current = new Properties();
        current.setProperty("name", "");
        current.setProperty("webserver.port", "");
        current.setProperty("install_location", home.getAbsolutePath());
        current.setProperty("fr.version", "9.9.9");
        return InstanceManager.getManagerInstance(new File(home, "instance"), new SetupLogger(), current);
    }
}
