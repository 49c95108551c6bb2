package com.valbevan.fusionreactor.flexigraph.dp;

import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataProvider;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;

import java.util.Calendar;

/**
 * Base for providers whose time window is chosen by the "time" parameter.
 */
public abstract class TimeBoundedGraphFGDP extends FlexiGraphDataProvider {
    
    private static final String TIME = "time";
    
    /**
     * modes.
     */
    public static final int MODE_MINUTE=0;
    public static final int MODE_RECENT=1;
    public static final int MODE_CUSTOM=2;
    public static final int MODE_HOUR=3;
    
    
    public TimeBoundedGraphFGDP(String key) {
        super(key);
    }
    
    public String getHelp () {
        // The help text names "complete", but mode() accepts "custom", not "complete".
        return "Param:  time, can be: minute, recent, complete, hour";
    }

    /**
     * This method checks for validity of the mode and throws an exception if
     * there's a problem. Otherwise it returns the mode. Simplest way to
     * check for a valid mode.
     *
     * @return the mode matching the 'time' parameter
     */
    protected final int mode() throws FlexiGraphException {
        // A missing parameter is an error rather than a default mode.
        if (getParameter(TIME) == null)
            throw new FlexiGraphException("Parameter 'time' was not passed.");

        if (getParameter(TIME).equals("minute")) {
            return MODE_MINUTE;
        } else if (getParameter(TIME).equals("recent")) {
            return MODE_RECENT;
        } else if (getParameter(TIME).equals("custom")) {
            return MODE_CUSTOM;
        } else if (getParameter(TIME).equals("hour")) {
            return MODE_HOUR;
        } else {
            throw new FlexiGraphException("Time parameter "+getParameter(TIME)+" unknown.");
        }

        
    }
    
    
    /**
     * Created once on first use and then reused, so its offsets reflect the moment of creation.
     */
    private static Calendar calendar;
    /**
     * Shifts a capture time by the local zone and daylight saving offsets.
     */
    public static long getLocalTime(long captureTime) {
        try {
            if (calendar == null)
                calendar = Calendar.getInstance();
            // Adds the zone and daylight offsets in milliseconds; e.g. a zone of +3600000 ms
            // shifts a capture time by one hour.
            return captureTime + (calendar.get(Calendar.ZONE_OFFSET)+ calendar.get(Calendar.DST_OFFSET));
        } catch (Exception npe) {
            return captureTime;
        }
    }
}
