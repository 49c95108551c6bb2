package com.valbevan.fusionreactor.scan;

import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.install.ServerScanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The installer's search for application servers and the rules that recognise a server home.
 */
public class ServerSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Job: the search (as ServerManager.scan sets it up, with the made folder as its root) finds a Tomcat home;
     * a folder of that name that is no Tomcat, and the installation's own embedded Tomcat, are not listed.
     */
    @Test
    public void searchFindsTomcatHome() throws Exception {
        File root = tmp.newFolder("opt");
        File installDir = new File(root, "fusionreactor");
        File tomcat = tomcat(new File(root, "apache-tomcat-9"));
        new File(root, "tomcat-notes").mkdirs();
        tomcat(new File(installDir, "tomcat"));

        List servers = new ArrayList();
        ServerScanner scanner = new ServerScanner(servers);
        scanner.addScanningStrategy(ServerInfo.ID_TOMCAT, new DefaultScannerStrategy("(?i).*?tomcat.*", ServerInfo.ID_TOMCAT,
                root.getPath(), "3", installDir));
        scanner.scanAll();

        assertEquals(1, servers.size());
        ServerInfo found = (ServerInfo) servers.get(0);
        assertEquals(ServerInfo.NAME_TOMCAT + " [" + tomcat.getCanonicalPath() + "]", found.getUniqueName());
    }

    /**
     * Rules: a Tomcat home needs a readable conf/web.xml and a bin folder, and its shared lib folder is common/lib
     * before lib; a Jetty home needs etc/webdefault.xml and is no plain Jetty when it holds a Railo context; ext
     * comes before lib/ext.
     */
    @Test
    public void serverHomeRecognition() throws Exception {
        File tomcat = tomcat(tmp.newFolder("tomcat"));
        InstanceInfo instance = new ServerInfo(ServerInfo.ID_TOMCAT, tomcat).getInstance("default");
        String home = tomcat.getCanonicalPath();
        assertEquals(home + "/conf/web.xml", instance.getDefaultWebDescriptor());
        assertEquals(home + "/lib", instance.getSharedLibFolder());
        assertEquals(home + "/bin/shutdown.sh", instance.getStopCommand());
        new File(tomcat, "common/lib").mkdirs();
        assertEquals(home + "/common/lib", new ServerInfo(ServerInfo.ID_TOMCAT, tomcat).getInstance("default").getSharedLibFolder());
        new File(tomcat, "bin").delete();
        assertNull(new ServerInfo(ServerInfo.ID_TOMCAT, tomcat).getInstances());

        File jetty = tmp.newFolder("jetty");
        assertNull(new ServerInfo(ServerInfo.ID_JETTY, jetty).getInstances());
        write(new File(jetty, "etc/webdefault.xml"), "<web-app/>");
        new File(jetty, "lib/ext").mkdirs();
        instance = new ServerInfo(ServerInfo.ID_JETTY, jetty).getInstance("default");
        assertEquals(jetty.getCanonicalPath() + "/etc/webdefault.xml", instance.getDefaultWebDescriptor());
        assertEquals(jetty.getCanonicalPath() + "/lib/ext", instance.getSharedLibFolder());
        new File(jetty, "ext").mkdirs();
        assertEquals(jetty.getCanonicalPath() + "/ext", new ServerInfo(ServerInfo.ID_JETTY, jetty).getInstance("default").getSharedLibFolder());
        write(new File(jetty, "contexts/railo.xml"), "<Configure/>");
        assertNull(new ServerInfo(ServerInfo.ID_JETTY, jetty).getInstances());
    }

    private static File tomcat(File home) throws IOException {
        write(new File(home, "conf/web.xml"), "<web-app/>");
        new File(home, "bin").mkdirs();
        new File(home, "lib").mkdirs();
        return home;
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }
}
