package com.valbevan.fusionreactor.licensing;

/**
 * An OSGi service that provides the licence manager of the core. When it is registered the core
 * uses its manager; otherwise {@link FusionReactorLicenseManager} reads the licence state from the
 * licence service (IODLicenseService) itself.
 */
public interface ILicenseFactoryService {

    /**
     * @return the licence manager to use
     * @throws LicenseException if no licence manager can be provided
     */
    public FusionLicenseManager getLicenseManager() throws LicenseException;
}
