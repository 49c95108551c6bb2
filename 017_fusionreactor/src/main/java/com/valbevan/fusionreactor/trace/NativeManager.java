package com.valbevan.fusionreactor.trace;

import com.valbevan.fusionreactor.service.nativelib.INativeLibrary;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Date;

/**
 * Every native method assumes the library is already in the VM; NativeLibService loads it before
 * creating this class.
 */
public class NativeManager implements INativeLibrary
{

	/**
	 * Runs before the managementAvailable field declaration below; that field has no initializer,
	 * so the value set here is not overwritten.
	 */
	static
	{
		boolean avail = true;

		try
		{
			Class.forName( "java.lang.management.ManagementFactory" );
		}
		catch ( ClassNotFoundException cfne )
		{
			avail = false;
		}

		setManagementAvailable( avail );
	}

	/**
	 * Debug flag for the Native Library
	 */
	private static boolean m_debug = ( Boolean.getBoolean( "fr.nativelibrary.debug" ) );

	/**
	 * Whether the Native Library is available
	 */
	private static boolean libraryLoaded = true;

	/**
	 * Lock serialising calls to the native {@link #getSystemCPUTime()}
	 */
	private static Object systemCPUTimeSemaphore;

	static
	{
		systemCPUTimeSemaphore = new Object();
	}


	// Native Library methods
	private static native void nativeInit( boolean debug );

	private static native String nativeRequestThreadDump();

	private static native String nativeRequestStackDump();

	private static native String nativeRequestStackDumpPath( String path );

	private static native int nativeGetProcessID();

	/** Gets the CPU time for the process. */
	private static native long nativeGetProcessCPUTime();

	/** Gets the total CPU time for the system, including user and kernel. */
	private static native long nativeGetSystemCPUTime();

	/**
	 * Get the system usage as a percentage.
	 * @param procTime The process CPU time.
	 * @param sysTime The system CPU time.
	 */
	private static native short nativeGetSystemCPUTimeAsPercentage( long procTime, long sysTime );

	private static native double nativeGetProcessCPUUsage();

	private static native int nativeGetSystemCPUUsage();

	/** Gets the current thread CPU time. */
	private static native long nativeGetCurrentThreadCPUTime();

	/**
	 * Synchronized on the instance, so thread dumps and stack dumps never run at the same time on
	 * this object.
	 */
	public synchronized String requestThreadDump()
	{
		if ( libraryLoaded )
		{
			return nativeRequestThreadDump();
		}

		else
		{
			return "FusionReactor NativeManager - library not loaded (unsupported platform: see error log for details)";
		}
	}

	public synchronized String requestStackDump()
	{
		try {
			String s = null;

			if ( !libraryLoaded )
			{
				return "FusionReactor NativeManager - library not loaded (unsupported platform: see error log for details)";
			}

			s = nativeRequestStackDump();
			// The native output is also written, with a timestamp, to standard out.
			System.out.println( new Date() );
			System.out.println( s );
			System.out.flush();

			// The native code reports failure as text starting "Trace Error:"; callers see that as
			// null.
			if ( s.startsWith( "Trace Error:" ) )
			{
				return null;
			}
			else
			{
				return s;
			}
		}
		catch ( Throwable t ) {
			// Any failure, including a null result from native code, gives null here; the path
			// variant below has no such catch.
			return null;
		}
	}

	public synchronized String requestStackDump( String path )
	{
		String s = null;

		if ( !libraryLoaded )
		{
			return "FusionReactor NativeManager - library not loaded (unsupported platform: see error log for details)";
		}

		s = nativeRequestStackDumpPath( path );
		System.out.println( new Date() );
		System.out.println( s );
		System.out.flush();

		if ( s.startsWith( "Trace Error:" ) )
		{
			return null;
		}
		else
		{
			return s;
		}
	}


	/** Gets the CPU time for the process. */
	public long getProcessCPUTime()
	{
		if ( libraryLoaded )
		{
			try
			{
				return nativeGetProcessCPUTime();
			}
			catch ( Exception e )
			{
				return 0;
			}
			catch ( Throwable t )
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}

	/** Gets the total CPU time for the system, including user and kernel. */
	public long getSystemCPUTime()
	{
		if (libraryLoaded) {
			try {
				// Guarded by a static lock, so calls are serialised across all instances; the
				// process and percentage calls are not.
				synchronized (systemCPUTimeSemaphore) {
					return nativeGetSystemCPUTime();
				}
			}
			catch (Exception e) {
				return 0;
			}
			catch (Throwable t) {
				return 0;
			}
		}

		return 0;
	}


	/**
	 * Arguments go to the native code unchanged; any failure or a missing library gives 0.
	 */
	public short getSystemCPUTimeAsPercentage( final long totalProcessCPUTime, final long totalSystemCPUTime )
	{
		if ( libraryLoaded )
		{
			try
			{
				return nativeGetSystemCPUTimeAsPercentage( totalProcessCPUTime, totalSystemCPUTime);

			}
			catch ( Exception e )
			{
				return 0;
			}
			catch ( Throwable t )
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}


	/** Get the process ID (pid)*/
	public int getProcessID()
	{
		if ( libraryLoaded )
		{
			return nativeGetProcessID();
		}
		else
		{
			// -1 marks an unknown PID. Native errors are not caught here.
			return -1;
		}
	}


	public boolean is64BitVM()
	{

		final String bitString = System.getProperty( "sun.arch.data.model", "?" );

		if ( bitString.equals( "64" ) )
		{
			return true;
		}

		if ( bitString.equals( "?" ) )
		{
			// No data model property, so fall back to the VM name
			return System.getProperty( "java.vm.name" ).toLowerCase().indexOf( "64" ) >= 0;
		}

		return false;
	}


	/**
	 * Prefers the management bean and falls back to native code when timing is unsupported or
	 * disabled or the bean throws; 0 means unknown.
	 */
	public long getCurrentThreadCPUTime()
	{
		try
		{
			if( isManagementAvailable() )
			{
				final ThreadMXBean tmxb;

				tmxb = ManagementFactory.getThreadMXBean();

				if( tmxb.isCurrentThreadCpuTimeSupported() && tmxb.isThreadCpuTimeEnabled() )
				{
					return tmxb.getCurrentThreadCpuTime();
				}
			}
		}
		catch ( Exception ex )
		{
			// Fall back to the native implementation
		}
		catch ( Throwable th )
		{
			// Fall back to the native implementation
		}

		try
		{
			if ( libraryLoaded )
			{
				return nativeGetCurrentThreadCPUTime();
			}
			else
			{
				return 0;
			}
		}
		catch ( Exception ex )
		{
			return 0;
		}
		catch ( Throwable th )
		{
			return 0;
		}
	}


	public long getThreadCPUTime( final long id )
	{
		try
		{
			if( !isManagementAvailable() )
			{
				return 0;
			}

			final ThreadMXBean tmxb;

			tmxb = ManagementFactory.getThreadMXBean();

			// Checks current-thread support, not general thread support, before reading another
			// thread's time. A dead or unknown id makes the bean return -1, which is passed on.
			if( tmxb.isCurrentThreadCpuTimeSupported() && tmxb.isThreadCpuTimeEnabled() )
			{
				return tmxb.getThreadCpuTime( id );
			}
			else
			{
				return 0;
			}
		}
		catch ( Exception ex )
		{
			return 0;
		}
		catch ( Throwable th )
		{
			return 0;
		}
	}


	public long getThreadCPUTime( final Thread thread )
	{
		try
		{
			// A null thread throws here and is reported as 0.
			return getThreadCPUTime( thread.getId() );
		}
		catch ( Exception ex )
		{
			// Report no CPU time
		}
		catch ( Throwable th )
		{
			// Report no CPU time
		}

		return 0;
	}


	private static void setManagementAvailable( final boolean managementAvailable )
	{
		NativeManager.managementAvailable = managementAvailable;
	}


	public static boolean isManagementAvailable()
	{
		return managementAvailable;
	}


	private static boolean managementAvailable;
}
