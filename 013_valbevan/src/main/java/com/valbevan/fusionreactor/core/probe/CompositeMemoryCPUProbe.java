package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.core.FastDateFormat;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.ThreadMXBeanUtil;
import com.valbevan.fusionreactor.logging.LogHandler;

/**
 * This class is a wrapper for the memory, CPU, request and JDBC probes.
 */
public class CompositeMemoryCPUProbe extends Probe {

    /**
     * The MemoryProbe that we have a reference to.
     */
    private MemoryProbe memoryProbe;


    /**
     * The CPUProbe that we have a reference to.
     */
    private CPUProbe cpuProbe;


    /**
     * The RequestProbe that we have a reference to.
     */
    private RequestProbe requestProbe;

    /**
     * jdbc Probe
     */
    private JDBCProbe jdbcProbe;

    /**
     * CPU managemant probe.
     */
    private CPUMBeanProbe cpuBeanProbe;

    /**
     * Memory management probe.
     */
    private MemoryMBeanProbe memoryMBeanProbe;

    private boolean memoryUsageActive;

    private boolean threadUsageActive;

    /**
     * Date formatter, constant pattern used for all instances.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The time at which we called Capture.
     */
    private long captureTime;


    /**
     * Configuration key of the memory management bean probe.
     */
    public static final String CP_MEMORY_MBEAN = "mbean.memory";


    /**
     * Configuration key of the cpu management bean probe.
     */
    public static final String CP_CPU_MBEAN = "mbean.cpu";


    // ****************************************************************

    /**
     * Constructs each of the sub probes.
     */
    public CompositeMemoryCPUProbe() {

        if (memoryProbe == null)
            memoryProbe = new MemoryProbe();

        if (cpuProbe == null)
            cpuProbe = new CPUProbe();

        if (requestProbe == null)
            requestProbe = new RequestProbe();

        if (jdbcProbe == null)
            jdbcProbe = new JDBCProbe();

        // The MBean probes stay null when management is unavailable, and capture() and log() skip
        // them.
        if (ThreadMXBeanUtil.isManagementAvailable()) {
            memoryMBeanProbe = new MemoryMBeanProbe();
            // CPUMBeanProbe samples every thread in its constructor, so its first capture()
            // already yields deltas.
            cpuBeanProbe = new CPUMBeanProbe();
        }
    }


    // ****************************************************************

    /**
     * Copy Constructor.
     *
     * @param mcp CompositeMemoryCPUProbe to be copied
     */
    public CompositeMemoryCPUProbe(CompositeMemoryCPUProbe mcp) {
        setCaptureTime(mcp.getCaptureTime());
        memoryProbe = new MemoryProbe(mcp.getMemoryProbe());
        cpuProbe = new CPUProbe(mcp.getCPUProbe());
        requestProbe = new RequestProbe(mcp.getRequestProbe());
        // Each sub-probe is copied through its own copy constructor, so the copy does not refer to
        // this composite's sub-probes.
        jdbcProbe = new JDBCProbe(mcp.getJDBCProbe());

        if (mcp.memoryMBeanProbe != null)
            memoryMBeanProbe = new MemoryMBeanProbe(mcp.getMemoryMBeanProbe());
        else
            memoryMBeanProbe = null;

        // A copy never has a CPU MBean probe, and capture() does not create one, so a copy never
        // logs per-thread CPU data.
        cpuBeanProbe = null;
    }


    // ****************************************************************

    /**
     * Returns the MemoryProbe we have a reference to.
     *
     * @return a reference to a MemoryProbe
     */
    public MemoryProbe getMemoryProbe() {
        return memoryProbe;
    }


    /**
     * Returns the CPUProbe we have a reference to.
     *
     * @return a reference to a CPUProbe
     */
    public CPUProbe getCPUProbe() {
        return cpuProbe;
    }


    // ****************************************************************

    /**
     * Returns the RequestProbe we have a reference to.
     *
     * @return a reference to a RequestProbe
     */
    public RequestProbe getRequestProbe() {
        return requestProbe;
    }


    // ****************************************************************

    /**
     * Returns the JDBCProbe we have a reference to.
     *
     * @return a reference to a JDBCProbe
     */
    public JDBCProbe getJDBCProbe() {
        return jdbcProbe;
    }


    // ****************************************************************

    /**
     * Returns the MemoryMBeanProbe we have a reference to.
     *
     * @return a reference to a MemoryMBeanProbe
     */
    public MemoryMBeanProbe getMemoryMBeanProbe() {
        return memoryMBeanProbe;
    }


    // ****************************************************************

    /**
     * Returns the CPUMBeanProbe we have a reference to.
     *
     * @return a reference to a CPUMBeanProbe
     */
    public CPUMBeanProbe getCPUMBeanProbe() {
        return cpuBeanProbe;
    }


    // ****************************************************************

    /**
     * Executes the capture() method on the probes that we store.
     *
     * @return the probe.
     */
    public Probe capture() {

        // If we don't have a MemoryProbe, make it
        if (memoryProbe == null)
            memoryProbe = new MemoryProbe();

        // If we don't have a CPUProbe, make it
        if (cpuProbe == null)
            cpuProbe = new CPUProbe();

        // If we don't have a RequestProbe, make it
        if (requestProbe == null)
            requestProbe = new RequestProbe();

        // If we dont have a JDBCProbe, make it
        if (jdbcProbe == null)
            jdbcProbe = new JDBCProbe();

        // Only create a new memory mbean probe if one hasnt already been created
        if (ThreadMXBeanUtil.isManagementAvailable())
            if (memoryMBeanProbe == null)
                memoryMBeanProbe = new MemoryMBeanProbe();

        // Capture the time at which we were captured
        captureTime = System.currentTimeMillis();

        // Call capture on the probes
        memoryProbe.capture();
        // These captures are not guarded, so an exception here ends capture() before the MBean
        // probes run.
        cpuProbe.capture();
        requestProbe.capture();
        jdbcProbe.capture();


        // The MBean probes are guarded by a catch on Throwable, so their failure is printed and
        // capture() still returns.
        try {
            // The static flags in FusionReactor are read here, not this instance's fields.
            if (FusionReactor.memoryUsageActive)
                if (memoryMBeanProbe != null)
                    memoryMBeanProbe.capture();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        try {
            if (FusionReactor.threadUsageActive)
                if (cpuBeanProbe != null)
                    cpuBeanProbe.capture();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return this;
    }


    // ****************************************************************

    /**
     * Logs the relevant information we have gathered to the log file.
     */
    public void log() {
        // Single-space separated; the MEM, CPU, REQ and JDBC tags mark where each sub-probe's
        // fields start. The system CPU value is never below the process value.
        LogHandler.log("resource",
                getCaptureTime() + " " +
                        FusionReactor.logFileVersion + " " +
                        FusionReactor.getStartedAt() + " " +
                        "MEM" + " " +
                        getMemoryProbe().toStringNoDateTime() + " " +
                        "CPU" + " " +
                        getCPUProbe().getProcessCPUUsage() + " " +
                        getCPUProbe().getSystemCPUUsage() + " " +
                        "REQ" + " " +
                        getRequestProbe().toStringNoDateTime() + " " +
                        "JDBC" + " " +
                        getJDBCProbe().toStringNoDateTime());

        // CPUMBeanProbe.log() also checks "mbean.cpu", so thread lines need both this flag and
        // that setting.
        if (FusionReactor.threadUsageActive) {
            if (cpuBeanProbe != null) {
                cpuBeanProbe.log();
            }
        }

        if (FusionReactor.memoryUsageActive) {
            if (memoryMBeanProbe != null) {
                memoryMBeanProbe.log();
            }
        }
    }


    public Probe copy() {
        return new CompositeMemoryCPUProbe(this);
    }


    // ****************************************************************

    /**
     * Sets the capture time of this probe.
     *
     * @param captureTime long
     */
    protected void setCaptureTime(long captureTime) {
        this.captureTime = captureTime;
    }


    // ****************************************************************

    /**
     * Returns the capture time of this probe.
     */
    public long getCaptureTime() {
        return captureTime;

    }


    // ****************************************************************

    /**
     * Returns a String with the capture time of the probe.
     *
     * @return A String representation of the probe capture time.
     */
    public String getCaptureTimeAsString() {
        return fdf.format(getCaptureTime());
    }


    // ****************************************************************

    /**
     * Returns a String representation of this probe. Not implemented.
     *
     * @return null.
     */
    public String toStringNoDateTime() {
        return null;
    }
}
