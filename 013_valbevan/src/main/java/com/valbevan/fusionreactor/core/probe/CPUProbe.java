package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.core.FastDateFormat;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.nativelib.NativeMetric;

/**
 * An instance of CPUProbe represents a collection CPU-oriented data captured at
 * a specific moment in time.
 */
public class CPUProbe extends Probe {

    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * The minimum elapsed time between two CPUProbe captures required to
     * calculate the CPU usage.
     */
    public static final int MIN_ELAPSED_TIME = 100;
    private long captureTime;
    private long processCPUTime;
    private short processCPUUsage;
    private long systemCPUTime;
    private short systemCPUUsage;

    /**
     * Calculates the process CPU usage at this point relative to <code>this</code>.
     * @param end The ending probe to compare to.
     * @return A normalised figure (scaled between 0 and 100) representing the
     * percentage of CPU time this process used.
     */
    private short getProcessCPUUsage(CPUProbe end) {
        if (end == null)
            throw new IllegalArgumentException("null input: end");
        // CPU time delta over wall-clock delta, times 100: 50 CPU units over 200 ms gives 25. With
        // zero elapsed time the division yields NaN or Infinity, which become 0 or -1 after the
        // int and short casts, and the clamp turns both into 0.
        short finalValue = (short) (int) ((double) (end.getProcessCPUTime() - getProcessCPUTime()) / (end.getCaptureTime() - getCaptureTime()) * 100d);
        finalValue = scale(finalValue, "cpu.process.scale", ConfigurationDefaults.CPU_PROCESS_SCALE);
        // A negative delta gives a negative value that is clamped to 0, and anything above 100 is
        // clamped to 100.
        return finalValue < 0 ? (short) 0 : (finalValue > 100 ? (short) 100 : finalValue);
    }

    /**
     * Calculates the system CPU usage at this point relative to <code>this</code>.
     * @param end The ending probe to compare to.
     * @return A normalised figure (scaled between 0 and 100) representing the
     * percentage of CPU time used by all processes, combined.
     */
    private short getSystemCPUUsage(CPUProbe end) {
        if (end == null)
            throw new IllegalArgumentException("null input: end");

        long captureTimeDelta = end.getCaptureTime() - getCaptureTime();
        long usageDelta = end.getSystemCPUTime() - getSystemCPUTime();

        short finalValue;
        // Both deltas are passed to NativeMetric, which does the percentage conversion.
        finalValue = NativeMetric.getSystemCPUTimeAsPercentage(usageDelta, captureTimeDelta);

        finalValue = scale(finalValue, "cpu.system.scale", ConfigurationDefaults.CPU_SYSTEM_SCALE);

        return finalValue < 0 ? (short) 0 : (finalValue > 100 ? (short) 100 : finalValue);
    }

    /**
     * Divides the value by the configured factor and rounds it: 80 with factor 4 gives 20, and 25
     * with factor 2 gives 13. A factor of 0 leaves the value unchanged, as does any result above
     * Short.MAX_VALUE, which can only happen with a factor below 1.
     */
    private short scale(short input, String configKey, float defaultValue) {
        float scalingFactor = defaultValue;
        try {
            // An unparsable configuration value keeps the default factor.
            scalingFactor = FusionReactor.configuration.getFloatValue(configKey, defaultValue);
        } catch (NumberFormatException nfe) {
            // invalid configuration value, keep the default
        }

        if (scalingFactor != 0) {
            double scaledValue = (double) input / (double) scalingFactor;
            if (!(scaledValue > Short.MAX_VALUE))
                input = (short) Math.round(scaledValue);
        }
        return input;
    }

    /**
     * Constructs a CPUProbe representing the start point to capture CPU data.
     */
    public CPUProbe() {
        setCaptureTime(System.currentTimeMillis());
        setProcessCPUTime(NativeMetric.getProcessCPUTime());
        setSystemCPUTime(NativeMetric.getSystemCPUTime());
        // -1 marks usage as not yet computed until capture() supplies a second sample.
        setProcessCPUUsage((short) -1);
        setSystemCPUUsage((short) -1);
    }

    /**
     * Constructs a probe from the given values.
     */
    protected CPUProbe(long captureTime, long processTime, long systemTime, short processUsage, short systemUsage) {
        setCaptureTime(captureTime);
        setProcessCPUTime(processTime);
        setSystemCPUTime(systemTime);
        setProcessCPUUsage(processUsage);
        setSystemCPUUsage(systemUsage);
    }

    /**
     * Copy constructor.
     * @param probe CPUProbe to be copied
     */
    public CPUProbe(CPUProbe probe) {
        setCaptureTime(probe.getCaptureTime());
        setProcessCPUTime(probe.getProcessCPUTime());
        setSystemCPUTime(probe.getSystemCPUTime());
        setProcessCPUUsage(probe.getProcessCPUUsage());
        setSystemCPUUsage(probe.getSystemCPUUsage());
    }

    /**
     * Takes a new sample and sets the process and system CPU usage relative to
     * the previous sample, then stores the new sample as the current values.
     * @return this probe
     */
    public Probe capture() {
        long now = System.currentTimeMillis();
        CPUProbe retval = new CPUProbe(now,
                                       NativeMetric.getProcessCPUTime(),
                                       NativeMetric.getSystemCPUTime(),
                                       (short) -1,
                                       (short) -1);

        // Usage must be computed before the stored times are overwritten, because it measures
        // against this probe's old values.
        setProcessCPUUsage(getProcessCPUUsage(retval));
        setSystemCPUUsage(getSystemCPUUsage(retval));
        // The same "now" used in retval is stored, so the next interval starts exactly where this
        // one ended.
        setCaptureTime(now);
        setProcessCPUTime(retval.getProcessCPUTime());
        setSystemCPUTime(retval.getSystemCPUTime());
        return this;
    }

    public Probe copy() {
        return new CPUProbe(this);
    }

    /**
     * @return Value of property captureTime.
     */
    public long getCaptureTime() {
        return captureTime;
    }

    /**
     * Returns the CPU time of the current process.  This may be a JVM specific
     * indicator.
     * @return The CPU time of the current process at the time of the probe
     * capture.
     */
    public long getCPUTime() {
        return getProcessCPUTime();
    }

    /**
     * @return Value of property processCPUTime.
     */
    public long getProcessCPUTime() {
        return processCPUTime;
    }

    /**
     * @return Value of property processCPUUsage.
     */
    public short getProcessCPUUsage() {
        return processCPUUsage;
    }

    /**
     * @return Value of property systemCPUTime.
     */
    private long getSystemCPUTime() {
        return systemCPUTime;
    }

    /**
     * @return Value of property systemCPUUsage.
     */
    public short getSystemCPUUsage() {
        // system usage is never reported below the process usage
        if (systemCPUUsage < processCPUUsage)
            return processCPUUsage;
        return systemCPUUsage;
    }

    /**
     * @param probeCaptureTime New value of property captureTime.
     */
    private void setCaptureTime(long probeCaptureTime) {
        captureTime = probeCaptureTime;
    }

    /**
     * @param processCPUTime New value of property processCPUTime.
     */
    public void setProcessCPUTime(long processCPUTime) {
        this.processCPUTime = processCPUTime;
    }

    /**
     * @param usage New value of property process CPU usage.
     */
    public void setProcessCPUUsage(short usage) {
        this.processCPUUsage = usage;
    }

    /**
     * @param systemCPUTime New value of property systemCPUTime.
     */
    private void setSystemCPUTime(long systemCPUTime) {
        this.systemCPUTime = systemCPUTime;
    }

    /**
     * @param systemUsage New value of property system CPU usage.
     */
    private void setSystemCPUUsage(short systemUsage) {
        this.systemCPUUsage = systemUsage;
    }

    /**
     * Returns a String with the capture time and the process CPU usage.
     * @return A String representation of the probe, with date/time information.
     */
    public String toString() {
        return fdf.format(getCaptureTime()) + " " + getProcessCPUUsage();
    }

    /**
     * Returns a String with a limited number of the probe's information.  Only
     * the Process CPU Usage will output.
     * @return A String representation of the probe, without date/time information.
     */
    public String toStringNoDateTime() {
        return "" + getProcessCPUUsage();
    }
}
