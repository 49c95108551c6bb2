/*
 * Static front to the native library. Each call goes to the INativeLibrary set by
 * NativeLibraryServiceTracker, or to a DefaultNativeLibrary while none is set. If the chosen
 * library throws an Exception, the same call is repeated on the default; an Error propagates. The
 * dump methods are synchronized on the class, so only one runs at a time; the CPU and process ID
 * readers are not synchronized.
 */
package com.valbevan.fusionreactor.nativelib;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.service.nativelib.INativeLibrary;

import java.io.File;

/**
 * Static methods to access FusionReactor-native routines in a wrapped way.
 */
public abstract class NativeMetric {

	private static DefaultNativeLibrary defaultNativeLibrary = new DefaultNativeLibrary();
	/**
	 * Null until the tracker supplies a library, and null again after that service is removed.
	 */
	private static INativeLibrary nativeLib;
	
	/**
	 * Returns the tracked library when one is set, otherwise the shared default instance.
	 */
	private static INativeLibrary getNativeLibrary() {
		try {
			if(nativeLib != null) return nativeLib;
		} catch (Exception e) {
			return defaultNativeLibrary;
		}
		return defaultNativeLibrary;
	}
	
	/**
	 * Package-private so that only classes in this package, such as the tracker, can swap the
	 * library.
	 */
	static void setNativeLibrary(INativeLibrary library){
		nativeLib = library;
	}
	
  public static synchronized String requestThreadDump() {
	  try {
		  return getNativeLibrary().requestThreadDump();
	  } catch(Exception e) {
		  return defaultNativeLibrary.requestThreadDump();
	  }
	}

  public static synchronized String requestStackDump()
  {
	  try {
		  try {
			  // Builds <install_location>/instance/<name>/log from configuration; for example,
			  // install_location /opt/fr and name node1 give /opt/fr/instance/node1/log.
			  File dumpLocation = new File(FusionReactor.configuration.getStringValue("install_location") + "/instance/" + FusionReactor.configuration.getStringValue("name") + "/log");
			  return getNativeLibrary().requestStackDump(dumpLocation.toString());
		  } catch(Throwable t) {
			  // fall back to the library's default dump location
			  return getNativeLibrary().requestStackDump();
		  }
	  } catch(Exception e) {
		  // Reached only when the no-argument retry inside the Throwable handler also throws an
		  // Exception; the default library's notice is returned.
		  return defaultNativeLibrary.requestStackDump();
	  }
  }

  public static synchronized String requestStackDump(String path) {
	  try {
		  return getNativeLibrary().requestStackDump(path);
	  } catch(Exception e) {
		  // The default ignores the path and returns its fixed notice.
		  return defaultNativeLibrary.requestStackDump(path);
	  }
  }

  public static long getProcessCPUTime() {
	  try {
		  return getNativeLibrary().getProcessCPUTime();
	  } catch(Exception e) {
		  return defaultNativeLibrary.getProcessCPUTime();
	  }
  }

  public static long getSystemCPUTime() {
	  try {
		  return getNativeLibrary().getSystemCPUTime();
	  } catch(Exception e) {
		  return defaultNativeLibrary.getSystemCPUTime();
	  }
  }

  public static short getSystemCPUTimeAsPercentage(long usage, long sleep) {
	  try {
		  // usage and sleep pass straight through; the default returns 0 for any inputs.
		  return getNativeLibrary().getSystemCPUTimeAsPercentage(usage, sleep);
	  } catch(Exception e) {
		  return defaultNativeLibrary.getSystemCPUTimeAsPercentage(usage, sleep);
	  }
  }

  public static long getCurrentThreadCPUTime() {
	  try {
		  return getNativeLibrary().getCurrentThreadCPUTime();
	  } catch(Exception e) {
		  return defaultNativeLibrary.getCurrentThreadCPUTime();
	  }
  }

  public static long getThreadCPUTime(long threadId) {
	  try {
		  return getNativeLibrary().getThreadCPUTime(threadId);
	  } catch(Exception e) {
		  return defaultNativeLibrary.getThreadCPUTime(threadId);
	  }
  }

  public static long getThreadCPUTime(Thread thread) {
	  try {
		  return getNativeLibrary().getThreadCPUTime(thread);
	  } catch(Exception e) {
		  return defaultNativeLibrary.getThreadCPUTime(thread);
	  }
  }

  public static int getProcessID() {
	  try {
		  // While no native library is set this is -1, the default's value.
		  return getNativeLibrary().getProcessID();
	  } catch(Exception e) {
		  return defaultNativeLibrary.getProcessID();
	  }
  }
}
