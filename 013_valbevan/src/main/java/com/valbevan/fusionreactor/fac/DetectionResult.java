package com.valbevan.fusionreactor.fac;

/**
 * What {@link FACDetector} found at a URL: whether a FusionReactor REST (FRAM) interface or a
 * FusionAnalytics DataCollector answered, and its greeting.
 */
public class DetectionResult {

    /** Nothing usable answered. */
    public static final int TYPE_UNKNOWN = 0;
    /** A FusionReactor REST (FRAM) interface answered. */
    public static final int TYPE_FRAM = 1;
    /** A FusionAnalytics DataCollector answered. */
    public static final int TYPE_FADC = 2;

    private final int type;
    private final String hello;
    private final Throwable throwable;

    public DetectionResult(int type, String hello, Throwable throwable) {
        this.type = type;
        this.hello = hello;
        this.throwable = throwable;
    }

    /**
     * @return true if a known system answered without error
     */
    public boolean isOk() {
        return throwable == null && type != TYPE_UNKNOWN;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the name of the system found, as used by the target tests
     */
    public String decodeType() {
        switch (type) {
            case TYPE_FRAM:
                return "FusionReactor REST (FRAM) Interface";
            case TYPE_FADC:
                return "FusionAnalytics DataCollector";
            default:
                return "Unknown";
        }
    }

    /**
     * @return the greeting the system sent, or null
     */
    public String getHello() {
        return hello;
    }

    /**
     * @return the error met while contacting the URL, or null
     */
    public Throwable getThrowable() {
        return throwable;
    }
}
