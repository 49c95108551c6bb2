/*
 * Maps AMF setting names to the integer levels AMF_OFF, AMF0 and AMF3, and turns a level back into
 * readable text.
 */
package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * Constants and helper methods for the AMF settings
 */
public class AMFConstants {
    
    /**
     * Don't decode any AMF packets
     */
    public static final int AMF_OFF = 0;
    
    /**
     * AMF0
     */
    public static final int AMF0 = 1;
    
    /**
     * AMF3
     */
    public static final int AMF3 = 2;

    /**
     * Matching ignores case, so "amf3" yields AMF3 (2); any other name throws
     * IllegalArgumentException, and a null setting fails with NullPointerException at the first
     * equalsIgnoreCase call.
     */
    public static int decode(String amfSetting) throws IllegalArgumentException {
        if (amfSetting.equalsIgnoreCase("OFF")) {
            return AMF_OFF;
        }
        if (amfSetting.equalsIgnoreCase("AMF0")) {
            return AMF0;
        }
        if (amfSetting.equalsIgnoreCase("AMF3")) {
            return AMF3;
        }
        throw new IllegalArgumentException("AMF configuration setting '" + amfSetting + "' is unknown.");
    }

    public static String getAsString(int amfSetting) {
        switch(amfSetting) {
            case AMF_OFF:
                return "no AMF packets";
            case AMF0:
                return "AMF level 0 packets";
            case AMF3:
                return "AMF level 3 packets";
            // Values outside 0 to 2 are described rather than rejected, so getAsString never
            // throws.
            default:
                return "AMF setting " + amfSetting + " unknown!";
        }
    }
}
