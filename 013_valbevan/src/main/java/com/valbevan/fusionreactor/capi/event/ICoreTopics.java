package com.valbevan.fusionreactor.capi.event;

/**
 * Interface containing the constants for all the topics available in the FR core.
 */
public interface ICoreTopics {
    /**
     * This topic is sent whenever the configuration has been changed. This
     * topic will contain also the {@link Configuration#getVersion() version}
     * of the new configuration in the {@link IBeaconEvent#getData() data}
     * delivered.
     */
    String CONFIG_CHANGE = "com/valbevan/fusionreactor/intergral/core/configchange";
    
    /**
     * Whenever the WebServer initialization is initiated through the
     * Configuration changehandler, this beacon will be sent to indicate that
     * plugins should preform their fixes to the ServletContext objects.
     * <p/>
     * Note that this beacon will be sent repeatedly until no TOD check is
     * passed. This means that if FR kills all referenced objects, each created
     * servlet object must register itself again in the list of servlets in FR.
     * <p/>
     * A static ServletContext object will not be precessed more than once.
     * <p/>
     * 
     * The number if servlets yet to be checked are given in the Beacon as an
     * Integer object.
     */
    String CONFIG_CHANGE__INIT_WEBSERVER = "initWebServer";
    
}
