package com.valbevan.fusionreactor.licensing;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;

/**
 * Gives the current licence of the instance as a {@link License}, read from the licence service.
 */
public class LicenseManager {

    /**
     * @return the current licence; a licence that is not valid (type BASIC) when the instance is
     *         unlicensed or no licence service is registered
     * @throws LicenseException if the licence manager cannot be had
     */
    public static License getLicense() throws LicenseException {
        FusionLicenseManager manager = FusionReactorLicenseManager.getInstance();
        if (!manager.isLicensed()) {
            return License.unlicensed();
        }
        IODLicenseService service =
                (IODLicenseService) FusionReactorLicenseManager.service(IODLicenseService.class);
        EPlatformType platform = service == null ? EPlatformType.UnLicensed : service.getPlatformType();

        License.Type type;
        if (platform == EPlatformType.Ultimate) {
            type = License.Type.ULTIMATE;
        } else if (platform == EPlatformType.Enterprise) {
            type = License.Type.ENTERPRISE;
        } else if (platform == EPlatformType.Standard) {
            type = License.Type.STANDARD;
        } else {
            type = License.Type.BASIC;
        }
        return new License(type, License.Edition.EDITION_NONE, true, manager.getLicenseProperties());
    }
}
