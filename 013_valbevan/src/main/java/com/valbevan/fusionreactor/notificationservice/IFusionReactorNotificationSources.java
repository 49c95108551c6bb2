package com.valbevan.fusionreactor.notificationservice;

/**
 * The UUIDs for the different in built notification sources.
 *
 */
public interface IFusionReactorNotificationSources {

    
    /**
     * Source UUID for notifications originating as a result of in request analysis.
     */
    public final static String REQUEST_SOURCE_UUID = "e4d8dbf0-60fb-11e0-80e3-0800200c9a66";
    
    /**
     * Source UUID for notifications originating as a result of resource usage analysis
     */
    public final static String RESOURCE_SOURCE_UUID = "cd716060-6112-11e0-80e3-0800200c9a66";
    
    /**
     * Source UUID for notifications originating from FusionReactor Instance Manager.
     */
    public final static String INSTANCE_MANAGER_SOURCE_UUID = "49e3a9b0-a25d-11e0-8264-0800200c9a66";
    
    /**
     * Source UUID for notifications originating from FRAPI
     */
    public final static String FRAPI_SOURCE_UUID = "30f318f0-3c4a-11e1-b86c-0800200c9a66";
}
