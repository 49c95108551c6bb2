import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The installer scripts that detect an earlier installation and pick the install type: the one that asks the
 * application registry (I4jScript_Internal_831), then the one that reads the earlier installation's files
 * (I4jScript_Internal_835), run in that order as the host runs them.
 */
public class InstallTypeDetectionTest {

    private static final String FR4_ID = "7439-1350-6687-7781";

    private static final String FR3_ID = "4377-9178-3996-3149";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("install4j.applications");
        System.clearProperty("install4j.installationDir");
    }

    /**
     * Job: an earlier FR4 installation, registered and holding its fusionreactor.jar with its version, is an
     * FR4 update into that folder.
     */
    @Test
    public void detectsUpdateFromPreviousInstall() throws Exception {
        File previous = tmp.newFolder("previous");
        jar(new File(previous, "etc/lib/fusionreactor.jar"), "com/valbevan/fusionreactor/application.properties",
                "applicationVersion=4.0.9\n", null);
        InstallerContext ctx = detect(FR4_ID, previous);
        assertEquals("FR4Update", ctx.getVariable("installType"));
        assertEquals(previous, ctx.getInstallationDirectory());
        assertNotNull(ctx.getVariable("previousMsg"));
    }

    /**
     * Rules: nothing registered is a first install; a registered FR3 folder whose jar only carries a 2.x
     * manifest version is a pre-FR3 install; a registered folder without the jar is a first install after all.
     */
    @Test
    public void installTypeBranches() throws Exception {
        assertEquals("firstInstall", detect(null, null).getVariable("installType"));

        File fr2 = tmp.newFolder("fr2");
        jar(new File(fr2, "etc/lib/fusionreactor.jar"), "readme.txt", "x", "2.0.4");
        assertEquals("PreFR3", detect(FR3_ID, fr2).getVariable("installType"));

        File empty = tmp.newFolder("empty");
        assertEquals("firstInstall", detect(FR3_ID, empty).getVariable("installType"));
    }

    /**
     * Job: an earlier FR4 installation whose fusionreactor.jar carries its version only in the manifest (no
     * application properties) is still an FR4 update, with the major version in the message.
     */
    @Test
    public void detectsUpdateFromManifestVersion() throws Exception {
        File previous = tmp.newFolder("fr4manifest");
        jar(new File(previous, "etc/lib/fusionreactor.jar"), "readme.txt", "x", "4.0.2");
        InstallerContext ctx = detect(FR4_ID, previous);
        assertEquals("FR4Update", ctx.getVariable("installType"));
        assertNotNull(ctx.getVariable("previousMsg"));
    }

    private InstallerContext detect(String appId, File dir) throws Exception {
        if (appId != null) {
            System.setProperty("install4j.applications", appId + "=" + dir.getPath());
        } else {
            System.clearProperty("install4j.applications");
        }
        System.setProperty("install4j.installationDir", tmp.newFolder().getPath());
        InstallerContext ctx = new InstallerContext();
        assertEquals(Boolean.TRUE, new I4jScript_Internal_831().execute(ctx, null));
        new I4jScript_Internal_835().execute(ctx, null);
        return ctx;
    }

    private static void jar(File f, String entry, String text, String implementationVersion) throws IOException {
        f.getParentFile().mkdirs();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (implementationVersion != null) {
            mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implementationVersion);
        }
        JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
        out.putNextEntry(new ZipEntry(entry));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
