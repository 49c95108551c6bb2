package com.valbevan.fusionreactor.licensing;

import java.io.File;

/**
 * The licence store of an installation, etc/conf/frlm.store. Its content is kept by the licence
 * service and can only be verified by it, so a licence read from the store outside a running
 * instance (for example by the installer) never counts as valid.
 */
public class LicenseStore {

    /**
     * @param installDir the installation folder
     * @return the licence of the store: always one that is not valid, without edition
     * @throws LicenseException if the installation has no licence store
     */
    public static License load(File installDir) throws LicenseException {
        File store = new File(installDir, FusionReactorLicenseManager.LICENSE_STORE);
        if (!store.isFile()) {
            throw new LicenseException("No licence store at " + store);
        }
        return License.unlicensed();
    }
}
