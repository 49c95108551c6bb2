/*
 * Fallback INativeLibrary that NativeMetric uses while no native library is set. Dump requests
 * return a fixed notice, process and system CPU readings are 0, and the process ID is -1. Thread
 * CPU times come from the JVM ThreadMXBean when management is available and thread CPU timing is
 * supported and enabled; otherwise they are 0. Any Exception or Error during that lookup is
 * swallowed and reported as 0.
 */
package com.valbevan.fusionreactor.nativelib;

import com.valbevan.fusionreactor.core.ThreadMXBeanUtil;
import com.valbevan.fusionreactor.service.nativelib.INativeLibrary;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class DefaultNativeLibrary implements INativeLibrary {

	public String requestThreadDump() {
		return "The native library has not been loaded yet.";
	}

	public String requestStackDump() {
		return "The native library has not been loaded yet.";
	}

	public String requestStackDump(String path) {
		return "The native library has not been loaded yet.";
	}

	public long getProcessCPUTime() {
		return 0;
	}

	public long getSystemCPUTime() {
		return 0;
	}

	public short getSystemCPUTimeAsPercentage(long usage, long sleep) {
		return 0;
	}
	

	
	public long getCurrentThreadCPUTime() {
		long value = 0L;
	    // Catching Throwable as well as Exception means even an Error from the management API
	    // yields 0 instead of propagating.
	    try
	    {
	      if (!ThreadMXBeanUtil.isManagementAvailable()) {
	        return 0L;
	      }
	      ThreadMXBean tb = ManagementFactory.getThreadMXBean();
	      if ((tb.isCurrentThreadCpuTimeSupported()) && (tb.isThreadCpuTimeEnabled())) {
	        return tb.getCurrentThreadCpuTime();
	      }
	      return value;
	    }
	    catch (Exception e) {}
	    catch (Throwable t) {}
	    return value;
	}

	public long getThreadCPUTime(long id) {
		long value = 0L;
	    try
	    {
	      if (!ThreadMXBeanUtil.isManagementAvailable()) {
	        return 0L;
	      }
	      ThreadMXBean tb = ManagementFactory.getThreadMXBean();
	      if ((tb.isCurrentThreadCpuTimeSupported()) && (tb.isThreadCpuTimeEnabled())) {
	        // ThreadMXBean returns -1 for a thread that is not alive, and that -1 is passed on
	        // unchanged.
	        return tb.getThreadCpuTime(id);
	      }
	    }
	    catch (Exception e) {}catch (Throwable t) {
	      return value;
	    }
	    return value;
	}

	public long getThreadCPUTime(Thread thread) {
	    try
	    {
	      // Delegates by thread id; a null thread throws inside the try and yields 0.
	      return getThreadCPUTime(thread.getId());
	    }
	    catch (Exception e) {}
	    catch (Throwable t) {}
	    return 0L;
	}

	public int getProcessID() {
		// cannot get a reliable processid
		return -1;
	}

}
