package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.core.FusionReactor;

/**
 * The FusionAnalytics Connector modes, stored as a number under "fram.sendmode".
 */
public class FRAMMode {

    /** Log files are compressed and sent locally. */
    public static final short STANDARD = 0;
    /** Log files are compressed by FRAM; falls back to {@link #STANDARD} without FRAM. */
    public static final short FRAM = 1;
    /** Each log file is sent uncompressed; no archives are made. */
    public static final short UNCOMPRESSED = 2;
    /** No log files are sent. */
    public static final short DISABLED = 3;

    private FRAMMode() {
    }

    /**
     * @return the display name of a mode
     */
    public static String decode(short mode) {
        switch (mode) {
            case STANDARD:
                return "Standard";
            case FRAM:
                return "FRAM Compression";
            case UNCOMPRESSED:
                return "Uncompressed";
            case DISABLED:
                return "Disabled";
            default:
                return "Unknown (" + mode + ")";
        }
    }

    /**
     * @return the configured mode; {@link #FRAM} if none is set
     */
    public static short getCurrentMode() {
        return (short) FusionReactor.configuration.getIntValue("fram.sendmode", FRAM);
    }
}
