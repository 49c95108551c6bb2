package com.valbevan.fusionreactor.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * The core's licence manager with no licence service answering: the instance is unlicensed and no
 * key or licence file handed to the core is ever accepted.
 */
public class FusionReactorLicenseManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BundleContext savedContext;

    @Before
    public void coreWithoutLicenceService() {
        savedContext = FusionReactor.bundleContext;
        FusionReactor.bundleContext = CoreTestSupport.bundleContext(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        FusionReactor.bundleContext = savedContext;
    }

    @Test
    public void unlicensedAndEveryKeyOrFileIsRefused() throws Exception {
        FusionLicenseManager manager = FusionReactorLicenseManager.getInstance();
        assertFalse(manager.isLicensed());
        assertFalse(manager.isActivated());
        assertFalse(manager.isBeta());
        assertFalse(manager.remindActivation());
        assertEquals(FusionLicenseManager.LicenseStatus.UNLICENSED, manager.getLicenseStatus());
        assertTrue(manager.getLicenseProperties().isEmpty());
        assertEquals(0, manager.getActivationTimeRemaining());

        License licence = LicenseManager.getLicense();
        assertFalse(licence.isValid());
        assertEquals(License.Type.BASIC, licence.getType());

        try {
            manager.activateLicense("ABCD-EFGH-IJKL-MNOP");
            fail("an activation key was accepted");
        } catch (InvalidActivationKeyException expected) {
        }
        try {
            licence.activate("ABCD-EFGH-IJKL-MNOP");
            fail("an activation key was accepted through the licence");
        } catch (InvalidActivationKeyException expected) {
        }
        try {
            manager.getActivationKey();
            fail("an activation key was fetched");
        } catch (AutomaticActivationUnavailableException expected) {
        }
        try {
            manager.getActivationURL();
            fail("an unlicensed instance has an activation page");
        } catch (LicenseException expected) {
        }

        File licenceFile = tmp.newFile("fusionreactor.lic");
        FileOutputStream out = new FileOutputStream(licenceFile);
        try {
            out.write("ProgramId=FR\nSerialNumber=12345\nKey=ABCD\n".getBytes("UTF-8"));
        } finally {
            out.close();
        }
        try {
            manager.installLicense(licenceFile.getPath());
            fail("a licence file was installed");
        } catch (LicenseInstallationException expected) {
        }
        try {
            manager.installLicense(new File(tmp.getRoot(), "missing.lic").getPath());
            fail("a missing licence file was installed");
        } catch (LicenseInstallationException expected) {
        }
        assertFalse("nothing changed by the attempts", manager.isLicensed());
    }
}
