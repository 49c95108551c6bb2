package com.valbevan.fusionreactor.plugin.api;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EInstanceType;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;

import java.util.Properties;

/**
 * The licence state as the core and the plugins see it, published as an OSGi service by the
 * licence bundle (fusionreactor-odl-bundle).
 */
public interface IODLicenseService {

    /**
     * @return true if this instance holds a valid licence.
     */
    boolean isLicensed();

    /**
     * @return true if the licence includes the cloud.
     */
    boolean isCloudLicensed();

    /**
     * @return true if the licence has been activated.
     */
    boolean isActivated();

    /**
     * @return true for an Enterprise or Ultimate licence, as {@link EPlatformType#isEnterprise()}.
     */
    boolean isEnterprise();

    /**
     * @return true for an Ultimate licence, as {@link EPlatformType#isUltimate()}.
     */
    boolean isUltimate();

    /**
     * @return the licensed platform; {@link EPlatformType#UnLicensed} when there is no licence.
     */
    EPlatformType getPlatformType();

    /**
     * @return whether this is an administration manager (FRAM) or a monitored instance.
     */
    EInstanceType getInstanceType();

    /**
     * @return the licence properties, for example "license.name" and "lease.expiry.date"; empty
     * when there is no licence.
     */
    Properties getProperties();

    /**
     * @return a one-line description of the licence, shown on the login page.
     */
    String getInfo();
}
