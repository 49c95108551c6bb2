package com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.ProcCredName;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Wrapper class for process information
 */
@SuppressWarnings("unused")
public final class ProcessInfo {
    /**
     * Marks a value that has not been read yet; the CPU path stores it after a first reading that
     * has no earlier sample.
     */
    private static final int UNPROCESSED_FLAG = -1;
    /**
     * Marks a value that could not be read; every display method turns it into "N/A" or "UNKNOWN".
     */
    private static final int ERROR_FLAG = -2;
    private static final String ERROR_FLAG_STRING = "UNKNOWN";
    private static final String ERROR_FLAG_NUMBER = "N/A";
    /**
     * Cache keyed by pid; read and replaced without any locking, so callers must not use it from
     * several threads at once.
     */
    private static final Map<Long,ProcessInfo> PROCESS_INFO_MAP = new HashMap<>();
    private static final Sigar SIGAR = new Sigar();
    /**
     * Total system memory, read once and shared by every instance; it stays -1 until a read
     * succeeds.
     */
    private static long maxMem = UNPROCESSED_FLAG;
    private final Sigar sigar;
    private long lastCpuReadTime = UNPROCESSED_FLAG, lastCpuValue = UNPROCESSED_FLAG;
    private double cpuPercent;
    private double memPercent;
    private long memUsed;
    private final long fileDescriptors;
    private final long pid;
    private String user;
    private String group;
    private final long startTime;
    private long threads;
    private long priority;
    private String name;
    private String exe;
    private String state;

    /**
     * create a new copy of the process already
     *
     * @param old
     *
     * @throws NoSuchProcessException
     */
    public ProcessInfo(final ProcessInfo old) throws NoSuchProcessException {
        /* We will be replacing this object in the cache so we want to carry over the details we already have */
        this.sigar = old.sigar;
        this.pid = old.pid;
        // Once the CPU reading has failed for this process it is never tried again in later
        // copies.
        if (old.cpuPercent == ERROR_FLAG) {
            this.cpuPercent = ERROR_FLAG; // assume it didn't start
        } else {
            // do a new reading but we gotta check the last reading
            this.calculateCPUForProcess(old.lastCpuReadTime, old.lastCpuValue);
        }

        // Must run before calculateMemForProcess, which divides by maxMem; if it is still -1 the
        // percentage comes out negative.
        checkMaxMem(this.sigar);
        // Memory, file descriptors and credentials follow the same rule: a field that failed
        // before stays failed and is not read again.
        if (old.memUsed != ERROR_FLAG) {
            this.calculateMemForProcess();
        } else {
            this.memUsed = ERROR_FLAG; // error flag
        }

        if (old.fileDescriptors != ERROR_FLAG) {
            this.fileDescriptors = this.getFileDescriptorsFromSigar();
        } else {
            this.fileDescriptors = ERROR_FLAG;
        }

        // we don't change
        this.startTime = old.startTime;

        if (!old.user.equals(ERROR_FLAG_STRING)) {
            this.getCredFromSigar();
        } else {
            this.user = ERROR_FLAG_STRING;
            this.group = ERROR_FLAG_STRING;
        }

        // Exe and name are copied, not re-read; state is copied here and re-read below along with
        // the thread count when that read is still tried.
        this.exe = old.exe;
        this.name = old.name;
        this.state = old.state;

        // With a failed thread count, priority is still carried over as it was, but Sigar is not
        // asked again.
        if (old.threads == ERROR_FLAG) {
            this.threads = ERROR_FLAG;
            if (old.priority == ERROR_FLAG) {
                this.priority = ERROR_FLAG;
            } else {
                this.priority = old.priority;
            }
        } else {
            try {
                ProcState procState = this.sigar.getProcState(this.pid);
                this.threads = procState.getThreads();
                this.priority = procState.getPriority();
                this.decodeState(procState.getState());
            } catch (Exception e) {
                this.threads = ERROR_FLAG;
                this.priority = ERROR_FLAG;
            }
        }

        /* a thread count of -1 is treated as an error */
        if (this.threads == UNPROCESSED_FLAG) {
            this.threads = ERROR_FLAG;
        }

    }

    /**
     * create a new one
     *
     * @param sigar
     * @param pid
     */
    public ProcessInfo(final Sigar sigar, final long pid) throws NoSuchProcessException {
        this.pid = pid;
        this.sigar = sigar;

        // Passing -1 as the last read time makes the first CPU figure -1, which getCPUDisplay
        // shows as "Calculating...".
        this.calculateCPUForProcess(this.lastCpuReadTime, this.lastCpuValue);
        checkMaxMem(this.sigar);
        this.calculateMemForProcess();
        this.fileDescriptors = getFileDescriptorsFromSigar();
        this.startTime = getStartTimeFromSigar(sigar, pid);
        this.getCredFromSigar();
        try {
            this.exe = sigar.getProcExe(pid).getName();
            // Keeps only the part after the last backslash, so on non-Windows paths the full path
            // stays as the name.
            this.name = this.exe.substring(this.exe.lastIndexOf("\\") + 1);
        } catch (Exception e) {
            this.name = ERROR_FLAG_STRING;
            this.exe = ERROR_FLAG_STRING;
        }


        try {
            ProcState procState = sigar.getProcState(pid);
            this.threads = procState.getThreads();
            this.priority = procState.getPriority();
            this.decodeState(procState.getState());
            // Falls back to the name Sigar keeps in the process state when the exe could not be
            // read.
            if (this.name == null || this.name.equals(ERROR_FLAG_STRING)) {
                this.name = procState.getName();
            }
        } catch (Exception e) {
            // On failure state stays null and the name may stay "UNKNOWN".
            this.threads = ERROR_FLAG;
            this.priority = ERROR_FLAG;
        }

        /* a thread count of -1 is treated as an error */
        if (this.threads == UNPROCESSED_FLAG) {
            this.threads = ERROR_FLAG;
        }
    }

    private void decodeState(final char state) {
        switch (state) {
            case 'R':
                this.state = "Run";
                break;
            case 'S':
                this.state = "Sleep";
                break;
            case 'T':
                this.state = "Stop";
                break;
            case 'Z':
                this.state = "Zombie";
                break;
            // Maps Sigar's single-letter state codes to display words; any other code shows as
            // "UNKNOWN".
            case 'D':
                this.state = "Idle";
                break;
            default:
                this.state = ERROR_FLAG_STRING;
        }
    }

    /**
     * pull details from sigar, assumes pid is set
     */
    private void getCredFromSigar() {
        try {
            ProcCredName procCredName = this.sigar.getProcCredName(this.pid);
            this.user = procCredName.getUser();
            this.group = procCredName.getGroup();
        } catch (SigarException e) {
            this.user = ERROR_FLAG_STRING;
            this.group = ERROR_FLAG_STRING;
        }
    }

    /**
     * Try to get the start time of the process.
     *
     * @param sigar
     *     - the sigar object tp fetch the details
     * @param pid
     *     - the pid of the process
     *
     * @return - the start time
     */
    private static long getStartTimeFromSigar(final Sigar sigar, final long pid) {
        try {
            return sigar.getProcTime(pid).getStartTime();
        } catch (Exception e) {
            return ERROR_FLAG;
        }
    }

    /**
     * pull file discriptors from sigat
     *
     * @return the number of discriptors
     */
    private long getFileDescriptorsFromSigar() {
        try {
            return this.sigar.getProcFd(this.pid).getTotal();
        } catch (Exception e) {
            return ERROR_FLAG;
        }
    }

    /**
     * get the memory stats
     */
    private void calculateMemForProcess() {
        try {
            this.memUsed = this.getMemFromSigar(this.pid);
            // Resident memory as a percentage of total system memory, e.g. 512 MB of 8192 MB gives
            // 6.25.
            this.memPercent = Formatter.round((double) this.memUsed / maxMem * 100.0);
        } catch (Exception e) {
            this.memUsed = ProcessInfo.ERROR_FLAG; // error flag
            this.memPercent = ProcessInfo.ERROR_FLAG; // error flag
        }

    }

    /**
     * fetch the memory stats from sigar
     *
     * @param pid
     *     - the pid to check in
     *
     * @return memory it can find
     *
     * @throws Exception
     */
    private long getMemFromSigar(final long pid) throws Exception {
        return this.sigar.getProcMem(pid).getResident();
    }

    /**
     * get the cpu stats
     *
     * @param lastCpuReadTime
     *     - the last reading for time
     * @param lastCpuValue
     *     - the last reading for cpu
     *
     * @throws NoSuchProcessException
     */
    private void calculateCPUForProcess(final long lastCpuReadTime, final long lastCpuValue)
        throws NoSuchProcessException {
        // The read time is stored before the read, so a failed read still moves the time forward
        // while the last CPU value stays as it was.
        long now = System.currentTimeMillis();
        this.lastCpuReadTime = now;

        long total;
        try {
            total = this.getCPUFromSigar(this.pid);
        } catch (Exception e) {
            this.cpuPercent = ERROR_FLAG; // error flag
            // Only a "No such process" failure is thrown to the caller; other failures just leave
            // the error flag. A null exception message would throw a NullPointerException here.
            if (e.getMessage().endsWith("No such process")) {
                throw new NoSuchProcessException();
            }
            return;
        }

        this.lastCpuValue = total;

        if (lastCpuReadTime == UNPROCESSED_FLAG) {
            this.cpuPercent = UNPROCESSED_FLAG; // there was no last reading!
            return;
        }

        // Sigar's CPU total and the wall clock are both in milliseconds, e.g. 500 ms of CPU over
        // 1000 ms gives 50.0; with several cores the figure can go above 100.
        long processCpuDelta = total - lastCpuValue;
        long timeDelta = now - lastCpuReadTime;
        // Two readings in the same millisecond give a zero time delta, and the double division
        // then yields infinity or NaN.
        this.cpuPercent = Formatter.round((double) processCpuDelta / timeDelta * 100.0);
    }

    /**
     * fetch the CPU stats from sigar
     *
     * @param pid
     *     - pid is what it is
     *
     * @return the CPU stats
     *
     * @throws Exception
     */
    protected long getCPUFromSigar(final long pid) throws Exception {
        return this.sigar.getProcCpu(pid).getTotal();
    }

    public String getUser() {
        return this.user;
    }

    public String getGroup() {
        return this.group;
    }

    public long getPid() {
        return this.pid;
    }

    public long getThreads() {
        return this.threads;
    }

    public long getPriority() {
        return this.priority;
    }

    public String getName() {
        return this.name;
    }

    public String getExe() {
        return this.exe;
    }

    public String getRunningTimeDisplay() {
        if (this.startTime == ERROR_FLAG) {
            return ERROR_FLAG_STRING;
        }
        long now = System.currentTimeMillis();
        long runningTime = now - this.startTime;
        return Formatter.formatDurationInMs(runningTime);
    }

    public String getStartTimeDisplay() {
        if (this.startTime == UNPROCESSED_FLAG || this.startTime == ERROR_FLAG) {
            return ERROR_FLAG_STRING;
        }
        return Formatter.formatDataTime(new Date(this.startTime));
    }

    public double getMemPercentage() {
        return this.memPercent;
    }

    public double getMemUsed(HeapCollector.Unit unit) {
        return this.asUnit(unit, this.memUsed);
    }

    public double getCPUPercentage() {
        return this.cpuPercent;
    }

    public String getCPUDisplay() {
        if (this.cpuPercent == ERROR_FLAG) {
            return ERROR_FLAG_NUMBER;
        }
        if (this.cpuPercent == UNPROCESSED_FLAG) {
            return "Calculating...";
        }
        return Formatter.formatAsPercentage(this.cpuPercent);
    }

    private double asUnit(HeapCollector.Unit unit, long value) {
        // Only the not-read flag is passed through; the error flag -2 is divided like any other
        // value.
        if (value == UNPROCESSED_FLAG) {
            return UNPROCESSED_FLAG;
        }
        long demoninator = unit.getDenominator();
        return (double) value / demoninator;
    }

    public long getFileDescriptors() {
        return this.fileDescriptors;
    }

    public String getMemDisplay() {
        if (this.memUsed == ERROR_FLAG) {
            return ERROR_FLAG_NUMBER;
        } else {
            return String.format("(%s) %s MB", Formatter.formatAsPercentage(this.getMemPercentage(), true),
                Formatter.round(this.getMemUsed(HeapCollector.Unit.megaBytes)));
        }
    }

    @SuppressWarnings("unused")
    public String getFileDescriptorsDisplay() {
        if (this.fileDescriptors == ERROR_FLAG) {
            return ERROR_FLAG_NUMBER;
        } else {
            return String.valueOf(this.getFileDescriptors());
        }
    }

    public String getThreadsDisplay() {
        if (this.threads == ERROR_FLAG) {
            return ERROR_FLAG_NUMBER;
        } else {
            return String.valueOf(this.getThreads());
        }
    }

    /**
     * public getter to get the environment data from Sigar.
     *
     * @return the map of environment properties
     */
    @SuppressWarnings("unchecked")
    public Map<String,Object> getEnv() {
        try {
            Map<String,String> procEnv = this.sigar.getProcEnv(this.pid);
            return new HashMap<String,Object>(procEnv);
        } catch (SigarException e) {
            return null;
        }
    }

    /**
     * public getter to get the proc state info from Sigar.
     *
     * @return the proc state object
     */
    public ProcState getProcStateObjectFromSigar() {
        try {
            return this.sigar.getProcState(this.pid);
        } catch (SigarException e) {
            return null;
        }
    }

    /**
     * public getter to get the mem info from Sigar.
     *
     * @return the mem info object
     */
    public ProcMem getMemObjectFromSigar() {
        Sigar sigar = this.getSigar();
        try {
            return sigar.getProcMem(this.pid);
        } catch (SigarException e) {
            return null;
        }
    }

    /**
     * get the loaded modules for this process.
     *
     * @return the list of module names loaded, Or null
     */
    public List<String> getModules() {
        try {
            return this.sigar.getProcModules(this.pid);
        } catch (SigarException e) {
            return null;
        }
    }

    /**
     * get the args for the process.
     *
     * @return the list of args, or null
     */
    public List<String> getArgs() {
        try {
            String[] procArgs = this.sigar.getProcArgs(this.pid);
            return Arrays.asList(procArgs);
        } catch (SigarException e) {
            return null;
        }
    }

    private static void checkMaxMem(final Sigar sigar) {
        if (maxMem == UNPROCESSED_FLAG) {
            try {
                maxMem = sigar.getMem().getTotal();
            } catch (SigarException e) {
                // ignore
            }
        }
    }

    /**
     * Get if the given pid is the same as the processInfo pid and if they started at the same time
     *
     * @param old
     *     - the info to test
     * @param pid
     *     - the pid to check
     * @param sigar
     *     - the sigar object
     *
     * @return if the pids matches
     */
    public static boolean validate(final ProcessInfo old, final long pid, final Sigar sigar) {
        // A pid can be reused by a new process, so a matching start time is also needed before
        // cached readings are carried over.
        long oldPid = old.pid;
        if (oldPid != pid) {
            return false;
        }

        long oldStart = old.startTime;
        long newStart = getStartTimeFromSigar(sigar, pid);
        if (oldStart != newStart) {
            return false;
        }

        return true;
    }

    /**
     * get the sigar for info pulling
     *
     * @return the sigar object
     */
    public static Sigar getSigar() {
        return SIGAR;
    }

    /**
     * get the info for the pid, from cache or a fresh.
     *
     * @param pid
     *     - the pid to lookup
     *
     * @return a info object
     *
     * @throws NoSuchProcessException
     */
    public static ProcessInfo getInfoForPID(final long pid) throws NoSuchProcessException {
        ProcessInfo processInfo = PROCESS_INFO_MAP.get(pid);
        // When the cached entry belongs to an earlier process with the same pid, a fresh object is
        // built so old CPU readings are not mixed with the new process.
        if (processInfo != null && ProcessInfo.validate(processInfo, pid, ProcessInfo.getSigar())) {
            processInfo = new ProcessInfo(processInfo);
        } else {
            processInfo = new ProcessInfo(ProcessInfo.getSigar(), pid);
        }
        PROCESS_INFO_MAP.put(pid, processInfo);
        return processInfo;
    }

    /**
     * Update the process cache.
     *
     * @param newCache
     *     - the new process
     */
    public static void updateCache(final Map<Long,ProcessInfo> newCache) {
        // Replaces the whole cache, so pids left out of newCache lose their previous readings.
        PROCESS_INFO_MAP.clear();
        PROCESS_INFO_MAP.putAll(newCache);
    }

    public String getState() {
        return this.state;
    }

    /**
     * error class thrown when the process no longer exists
     */
    public class NoSuchProcessException extends Throwable {

    }
}
