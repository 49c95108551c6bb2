package com.valbevan.fusionreactor.core;

import java.util.Date;
import java.util.TimeZone;

/**
 * Times for jobs that run at a fixed period, aligned to the local clock: a job run every 15
 * minutes runs on the quarter hours, one run every 60 minutes on the full hours.
 */
public class TimeService {

    /**
     * Gives the next time, after now, at which a job with the given period is due.
     *
     * @param periodMillis the period in milliseconds, greater than 0
     * @param offsetMillis how far after each period boundary the job runs, in milliseconds
     * @return the next local period boundary after now, plus the offset
     */
    public static Date getTimeOfNextInvocation(long periodMillis, long offsetMillis) {
        if (periodMillis <= 0) {
            throw new IllegalArgumentException("The period must be greater than 0: " + periodMillis);
        }
        long now = System.currentTimeMillis();
        long zoneOffset = TimeZone.getDefault().getOffset(now);
        long localNow = now + zoneOffset;

        // The boundaries are counted in local time, so periods that divide a day line up with the
        // local clock.
        long next = ((localNow - offsetMillis) / periodMillis + 1) * periodMillis + offsetMillis;
        return new Date(next - zoneOffset);
    }
}
