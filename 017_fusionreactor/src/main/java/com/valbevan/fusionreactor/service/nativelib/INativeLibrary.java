package com.valbevan.fusionreactor.service.nativelib;

/**
 * Native operations; on a failed call the implementation returns 0, -1, null or a fixed message
 * rather than throwing.
 */
public interface INativeLibrary
{

	/**  Request a thread-dump */
	public String requestThreadDump();


	/**  Request a file path stack-dump */
	public String requestStackDump( String path );

	/**  Request a stack-dump */
	public String requestStackDump();


	/**  Get PID */
	public int getProcessID();

    /** Gets the CPU time for the process. */
    public long getProcessCPUTime();

	/** Gets the CPU time for the current thread. */
    public long getCurrentThreadCPUTime();

	/** Gets the total CPU time for the system, including user and kernel. */
	public long getSystemCPUTime();

    /**
     * Gets the system CPU usage as a percentage.
     *
     * @param totalProcessCPUTime  the process CPU time
     * @param totalSystemCPUTime   the system CPU time
     * @return total cpu usage as a percentage
     */
    public short getSystemCPUTimeAsPercentage( long totalProcessCPUTime, long totalSystemCPUTime );

    /**
     * Uses the management bean only; returns 0 when thread CPU timing is unsupported or disabled,
     * with no native fallback.
     */
    public long getThreadCPUTime( final long threadId );
    
	/** Get the CPU time for the requested thread */
	public long getThreadCPUTime( final Thread thread );
}
