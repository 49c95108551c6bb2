/*
 * Stand-in for the licence server: a bundle (fusionreactor-odl-bundle) that ALWAYS refuses.
 * Every answer is the unlicensed state the program itself defines; any key handed in is ignored,
 * nothing is activated, and no licence change is ever reported.
 */
package stubs.odl;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseService;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EInstanceType;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The licence services, all answering "unlicensed".
 */
public class RefusingLicenseService
        implements IFrameworkLicenseService, IODLicenseService, ILicense, ILicenseAccess, ISessionProvider {

    /**
     * The platform number for "no platform": IBundlePlatformTypes has no TYPE_ value for an
     * unlicensed instance, and FrameworkHost.getPlatformType(String) gives -1 for a name that is
     * no platform. FrameworkHost.checkPlatforms matches it to no platform type, so only bundles of
     * the "Universal" type are kept.
     */
    static final int UNLICENSED_PLATFORM = -1;

    /** Set from the name FrameworkHost passes as the first argument of startLicensing. */
    private volatile EInstanceType instanceType = EInstanceType.INSTANCE;

    // -- IFrameworkLicenseService

    /**
     * Refuses whatever key is given: returns the unlicensed platform and no edition, and never
     * calls the callback.
     */
    public Map<String, Object> startLicensing(String frLicKey, File installDir, boolean isFipsMode, boolean async,
            IFrameworkLicenseCallback notificationCallback) {
        // FrameworkHost passes its instance name here; the administration manager is named FRAM.
        if ("FRAM".equals(frLicKey)) {
            instanceType = EInstanceType.FRAM;
        }
        Map<String, Object> details = new HashMap<String, Object>();
        details.put(KEY_PLATFORM_TYPE, Integer.valueOf(UNLICENSED_PLATFORM));
        // EBundleEditions has no value for "no licence": no edition matches, so only bundles of
        // edition Any are kept.
        details.put(KEY_EDITION_TYPE, null);
        return details;
    }

    public void stopLicensing() {
    }

    // -- IODLicenseService

    public boolean isLicensed() {
        return false;
    }

    public boolean isCloudLicensed() {
        return false;
    }

    public boolean isActivated() {
        return false;
    }

    public boolean isEnterprise() {
        return getPlatformType().isEnterprise();
    }

    public boolean isUltimate() {
        return getPlatformType().isUltimate();
    }

    public EPlatformType getPlatformType() {
        return EPlatformType.UnLicensed;
    }

    public EInstanceType getInstanceType() {
        return instanceType;
    }

    /** No licence, so no licence properties. */
    public Properties getProperties() {
        return new Properties();
    }

    public String getInfo() {
        return EPlatformType.UnLicensed.getFriendlyName();
    }

    // -- ILicense and ILicenseAccess

    /** No key. */
    public String getLicenseKey() {
        return null;
    }

    /** LicenseType has no value for an unlicensed instance. */
    public LicenseType getType() {
        return null;
    }

    public LicenseState getState() {
        return LicenseState.NOTFOUND;
    }

    public long getLastChecked() {
        return 0;
    }

    public boolean isCloud() {
        return false;
    }

    public boolean isManualActivation() {
        return false;
    }

    public String getLicenseName() {
        return null;
    }

    public long getLeaseExpiry() {
        return 0;
    }

    public boolean isHosting() {
        return false;
    }

    // -- ISessionProvider: the licence server is never contacted, so there is no session.

    public String getSessionId() {
        return null;
    }

    public String getClientId() {
        return null;
    }
}
