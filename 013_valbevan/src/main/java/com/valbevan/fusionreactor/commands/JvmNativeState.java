/*
 * Decides once, from JVM system properties and a configuration flag, which stack tracing mode to
 * use, and records both the mode and a readable reason in static fields. initializeJvmNativeState
 * must run before the vendor predicates, getUnsupportedMessage or getConfigurationExplanation are
 * used, because they read JVM_VENDOR, JVM_VERSION and configExplanation, which are unset until
 * then. nativeState starts as UNSUPPORTED and ends as one of the three mode constants.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.util.logging.Level;

public class JvmNativeState {
	
	public static int UNSUPPORTED = 0;
	public static int NATIVE_TRACING = 1;
	public static int JAVA5_TRACING = 2;
	
	public static String JVM_VENDOR;
	public static String JVM_VERSION;
	/**
	 * Parsed from the specification version string, e.g. "1.4" gives 1.4f and "1.8" gives 1.8f; an
	 * unparsable string leaves 0.0f, which counts as below 1.5 in every comparison.
	 */
	public static float JVM_SPEC_VERSION;
	
	public static int nativeState = UNSUPPORTED;
	
	private static boolean frForceJvmStackTrace = false;
	
	private static String configExplanation;
	
	public static String getUnsupportedMessage() {
		return "FusionReactor - not loading FusionReactor library unsupported platform: " + JVM_VERSION + ", " + JVM_VENDOR ;
	}
	
	/**
	 * Synchronized so that concurrent calls cannot interleave their writes to the shared static
	 * fields.
	 */
	public static synchronized  void initializeJvmNativeState() {
	
		JVM_VENDOR = System.getProperty("java.vm.vendor");
		JVM_VERSION = System.getProperty("java.specification.version");
		
		try {
			JVM_SPEC_VERSION = Float.parseFloat(JVM_VERSION);
		} catch (NumberFormatException nfe) {
			LogHandler.log("reactor", Level.WARNING, "Couldn't parse Java spec version: " + JVM_VERSION);
			JVM_SPEC_VERSION = 0.0f;
		}
				
		frForceJvmStackTrace = FusionReactor.configuration.getBooleanValue("force_java5_stacktrace", false);
		
		if (frForceJvmStackTrace) { 
		   
		   // When Java tracing is forced on a spec below 1.5, only the first vendor prefix allows
		   // falling back to native tracing, unlike the unforced branch, which accepts three
		   // prefixes.
		   if (JVM_SPEC_VERSION < 1.5) {
			   
			   LogHandler.log("reactor", Level.WARNING, "Configuration forced Java Stack Tracing, but installed platform is " + JVM_SPEC_VERSION + "; falling back to native.");
			   
			   if (isSunVendor()) {
				 nativeState = NATIVE_TRACING;
				 configExplanation = "Stack Tracing is using the native library - Java tracing was forced from configuration, but JVM spec is " + JVM_SPEC_VERSION;
			   } else {
				 nativeState = UNSUPPORTED;
				 configExplanation = "Strack Tracing is unavailable - Java tracing was forced from configuration, but JVM spec is " + JVM_SPEC_VERSION + ", and could not fall back to native tracing because this is not a SUN JVM (" + JVM_VENDOR + ")";
			   }
			   
		   } else {
			 nativeState = JAVA5_TRACING;
			 configExplanation = "Stack Tracing is using Java tracing, forced from the configuration.";
		   }		   
		} else {
		   
			// Without the flag, any spec of 1.5 or higher selects Java tracing regardless of
			// vendor; for example, "11" parses to 11.0 and takes this branch.
			if (JVM_SPEC_VERSION >= 1.5) {
				nativeState = JAVA5_TRACING;
				configExplanation = "Stack Tracing is using the Java runtime, because JVM spec >= 1.5.  (Actual spec " + JVM_SPEC_VERSION + ").";
			} else {
			  
				if (isSunVendor()) {
					nativeState = NATIVE_TRACING;
					configExplanation = "Stack Tracing is using the native library, because JVM spec < 1.5.  (Actual spec " + JVM_SPEC_VERSION + ").";				
				} else if (isIBMVendor()) {
					nativeState = NATIVE_TRACING;
					configExplanation = "Stack Tracing is using the native library for J9, because JVM spec < 1.5. (Actual spec " + JVM_SPEC_VERSION + ").";
				} else if (isAppleVendor()) {
					nativeState = NATIVE_TRACING;
					configExplanation = "Stack Tracing is using the native library for Apple, because JVM spec < 1.5. (Actual spec " + JVM_SPEC_VERSION + ").";
				} else {
					nativeState = UNSUPPORTED;
					configExplanation = "Stack Tracing is unavailable because this is not a SUN JVM (" + JVM_VENDOR + ")";
				}
			}
		   
		}
	}
	
	public static boolean isSunVendor() {
		return (JVM_VENDOR.startsWith("Sun Microsystems"));
	}
	
	public static boolean isIBMVendor() {
		return(JVM_VENDOR.startsWith("IBM Corporation"));
	}
	
	public static boolean isAppleVendor() {
		// Accepts the vendor string with or without a leading double-quote character.
		return(JVM_VENDOR.startsWith("\"Apple") || JVM_VENDOR.startsWith("Apple"));
	}
	
	public static boolean isOracleVendor() {
		return (JVM_VENDOR.startsWith("Oracle"));
	}
	
	public static String getConfigurationExplanation() {
		return configExplanation;
	}
}
