package com.valbevan.fusionreactor.osgi.fwh;

import java.io.File;
import java.util.Map;

/**
 * This is the integration point for FusionReactor to get access to the license and to get events
 * for any changes of that license key.
 */
public interface IFrameworkLicenseService {

    /** Platform **/
    String KEY_PLATFORM_TYPE = "Platform";

    /** This is a string representation of the EBundleEditions enumeration. Return the toString value */
    String KEY_EDITION_TYPE = "Edition";



    /**
     * Start licensing. This allows a class to be written to manage the source of the license service.
     *
     * This api is synchronous.
     *
     * @param frLicKey the licence key passed from the commandline. If present it is used.
     * @param installDir the fusionreactor directory.
     * @param isFipsMode are we running in FIPS mode
     * @param async do nothing if async is false otherwise implement this call to start an asynchronous call back.
     * @param notificationCallback this will be notified of any changes to the service state. If you allow asynchronous based licensing
     * with the optional async flag you can fire that change here.
     * @return a map of key,value objects describing the licence, for example under
     * {@link #KEY_PLATFORM_TYPE} and {@link #KEY_EDITION_TYPE}.
     * @throws Exception if there is an issue with the licensing start.
     */
    Map<String, Object> startLicensing(String frLicKey, File installDir, boolean isFipsMode, boolean async, IFrameworkLicenseCallback notificationCallback) throws Exception;

    /**
     * This is called from FRAM or FusionReactor and can be used to implement any tidy up operations of the service.
     */
    void stopLicensing();

}
