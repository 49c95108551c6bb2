package com.valbevan.fusionreactor.install.i4j;

import com.install4j.api.Context;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.valbevan.fusionreactor.install.InstanceManager;
import com.valbevan.fusionreactor.install.ServerInfo;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The installer's own wizard screens and install / uninstall actions, run as the install4j host runs them: one
 * wizard context per installer run, the screens filled in as a user would, then the actions.
 */
public class InstallActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File installDir;

    private File tomcatHome;

    private final List<String> propertiesSet = new ArrayList<String>();

    private InputStream stdin;

    @Before
    public void setUp() throws Exception {
        // each installer run is a JVM of its own: no instance manager left from another run
        resetInstanceManager();
        installDir = tmp.newFolder("fr");
        // what the installer's payload puts in the folder before the actions run
        write(new File(installDir, "etc/conf/reactor.conf"), "name=\nwebserver.port=8088\nwebserver.active=true\n");
        write(new File(installDir, "etc/lib/fusionreactor.jar"), "jar");
        new File(installDir, "etc/conf/server").mkdirs();
        tomcatHome = tmp.newFolder("apache-tomcat");
        write(new File(tomcatHome, "conf/web.xml"), "<?xml version=\"1.0\"?>\n<web-app><servlet><servlet-name>default</servlet-name>"
                + "<servlet-class>D</servlet-class></servlet></web-app>\n");
        new File(tomcatHome, "bin").mkdirs();
        new File(tomcatHome, "lib").mkdirs();
        setProperty("install4j.installationDir", installDir.getPath());
        setProperty("fusionreactor.home", installDir.getPath());
        // the wizard's questions get no answer (end of input): the default choice is taken
        stdin = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
    }

    @After
    public void tearDown() throws Exception {
        System.setIn(stdin);
        for (String name : propertiesSet) {
            System.clearProperty(name);
        }
        resetInstanceManager();
        Preferences prefs = Preferences.systemRoot().node("/com/valbevan/fusionreactor");
        if (installDir.getAbsolutePath().equals(prefs.get("fusionreactor.home", null))) {
            prefs.remove("fusionreactor.home");
            prefs.remove("fusionreactor.version");
            prefs.remove("fusionreactor.programgroup");
        }
    }

    /**
     * Job: an install into a folder creates an instance of the chosen server with its configuration, and
     * configures the server (filter in its web descriptor, the library in its shared lib folder).
     */
    @Test
    public void installCreatesInstanceAndConfiguresServer() throws Exception {
        String name = install();
        File instDir = new File(installDir, "instance/" + name);
        Properties reactor = load(new File(instDir, "conf/reactor.conf"));
        assertEquals(name, reactor.getProperty("name"));
        assertEquals(installDir.getCanonicalPath(), reactor.getProperty("install_location"));
        assertTrue(new File(instDir, "conf/fram.conf").isFile());
        assertTrue(new File(instDir, "log/request.log").isFile());
        String instances = read(new File(installDir, "etc/conf/instance/instances.xml"));
        assertTrue(instances, instances.contains(name));
        String webXml = read(new File(tomcatHome, "conf/web.xml"));
        assertTrue(webXml, webXml.contains("<filter-name>FusionReactor</filter-name>"));
        assertTrue(new File(tomcatHome, "lib/fusionreactor.jar").isFile());
        assertTrue(new File(installDir, "etc/conf/server/servers.xml").isFile());
    }

    /**
     * Job: uninstalling removes what install made: the uninstaller's script hands over the instance manager, the
     * instance is removed through it (filter, library, instance folder), then the post-uninstall action removes the
     * installation's files and preferences.
     */
    @Test
    public void uninstallRemovesWhatInstallMade() throws Exception {
        String name = install();
        resetInstanceManager(); // the uninstaller is a run of its own
        setProperty("install4j.compilerVariable.FRAM_INSTANCE_NAME", name);
        UninstallerContext ctx = new UninstallerContext();
        assertEquals(Boolean.TRUE, script("I4jScript_Internal_944").execute(ctx, null));
        assertEquals(1, ctx.getVariable("numInstances"));
        InstanceManager im = (InstanceManager) ctx.getVariable("instMgr");
        im.removeInstance(name);
        assertTrue(new PostUninstallAction().performAction(new Context(), progress()));

        assertFalse(new File(installDir, "instance/" + name).exists());
        assertFalse(new File(installDir, "etc").exists());
        assertFalse(new File(tomcatHome, "lib/fusionreactor.jar").exists());
        String webXml = read(new File(tomcatHome, "conf/web.xml"));
        assertFalse(webXml, webXml.contains("FusionReactor"));
        assertTrue(webXml, webXml.contains("<servlet-name>default</servlet-name>"));
        assertEquals(null, Preferences.systemRoot().node("/com/valbevan/fusionreactor").get("fusionreactor.home", null));
    }

    /**
     * Job: an installation in a folder whose path holds the word "repository" is removed like any other.
     */
    @Test
    public void uninstallRemovesAnInstallationUnderARepositoryFolder() throws Exception {
        File dir = new File(tmp.newFolder("repository"), "fr");
        write(new File(dir, "etc/conf/reactor.conf"), "name=\n");
        setProperty("install4j.installationDir", dir.getPath());
        assertTrue(new PostUninstallAction().performAction(new Context(), progress()));
        assertFalse(new File(dir, "etc").exists());
    }

    private String install() throws Exception {
        InstallerWizardContext ctx = new InstallerWizardContext();
        // server home screen: the user enters the Tomcat folder and its type
        ServerHomeScreen serverScreen = (ServerHomeScreen) ctx.getCustomScreenOfClass(ServerHomeScreen.class);
        List<Component> fields = components(serverScreen);
        ((JTextField) find(fields, JTextField.class, 0)).setText(tomcatHome.getPath());
        ((JComboBox) find(fields, JComboBox.class, 1)).setSelectedIndex(ServerInfo.ID_TOMCAT);
        assertTrue(serverScreen.next());
        // user / group screen: filled in from the owner of the server folder
        UserGroupScreen userScreen = (UserGroupScreen) ctx.getCustomScreenOfClass(UserGroupScreen.class);
        ctx.gotoCustomScreen(userScreen);
        // instance screen
        InstanceScreen instanceScreen = (InstanceScreen) ctx.getCustomScreenOfClass(InstanceScreen.class);
        ctx.gotoCustomScreen(instanceScreen);
        instanceScreen.setPort(String.valueOf(freePort()));
        fields = components(instanceScreen);
        ((JPasswordField) find(fields, JPasswordField.class, 0)).setText("secret1");
        ((JPasswordField) find(fields, JPasswordField.class, 1)).setText("secret1");
        ((JCheckBox) find(fields, JCheckBox.class, 0)).setSelected(true);
        assertTrue(instanceScreen.next());
        String name = instanceScreen.getReactorName();
        // the install actions
        assertTrue(new PreInstallAction().performAction(ctx, progress()));
        assertTrue(new PostInstallAction().performAction(ctx, progress()));
        return name;
    }

    /**
     * The host loads the compiled scripts by name.
     */
    static Script script(String name) throws Exception {
        return (Script) Class.forName(name).newInstance();
    }

    /**
     * Each program run (an installer run, a launcher's command) has its own instance manager.
     */
    public static void resetInstanceManager() throws Exception {
        Field f = InstanceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = InstanceManager.class.getDeclaredField("instancesLastModifed");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    private void setProperty(String name, String value) {
        System.setProperty(name, value);
        propertiesSet.add(name);
    }

    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    private static List<Component> components(java.awt.Container c) {
        List<Component> all = new ArrayList<Component>();
        for (Component child : c.getComponents()) {
            all.add(child);
        }
        return all;
    }

    private static Component find(List<Component> all, Class<?> type, int index) {
        int n = 0;
        for (Component c : all) {
            if (c.getClass() == type && n++ == index) {
                return c;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " #" + index);
    }

    static ProgressInterface progress() {
        return new ProgressInterface() {
            public void setStatusMessage(String message) {
            }

            public void setDetailMessage(String message) {
            }

            public void setPercentCompleted(int percent) {
            }
        };
    }

    public static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }
}
