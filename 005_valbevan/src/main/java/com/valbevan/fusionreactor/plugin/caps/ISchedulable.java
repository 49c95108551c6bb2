package com.valbevan.fusionreactor.plugin.caps;

/**
 * The Interface ISchedulable.
 * <p/>
 */
public interface ISchedulable {

    /**
     * Same meaning as fixed-rate versus fixed-delay scheduling. With a fixed rate, a slow poll may
     * be followed at once by the next one.
     */
    public static final short POLL_FIXED_RATE    = 0;
    public static final short POLL_FIXED_INTERVAL = 1;

    /**
     * Return a short indicating how poll cycle should be scheduled. <br/><br/>
     * POLL_FIXED_RATE: the Plugin shall be called repeatedly at interval duration  <br/>
     * POLL_FIXED_INTERVAL: the Plugin shall be polled after the specified interval has elapsed since the completion of the last execution <br/>
     *
     * @return the schedule strategy
     */
    public short getScheduleStrategy();

    /**
     * Requested polling interval in milliseconds for the Plugin.
     *
     * @return long indicating polling interval duration
     */
    public long getPollIntervalMilliseconds();

    /**
     * Perform a poll cycle.
     *
     * @param pollCycle poll cycle iteration
     * @return true if the Plugin should be rescheduled, false to cause poll cycles to be suspended
     */
    public boolean poll(long pollCycle);
}
