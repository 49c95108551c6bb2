/*
 * Chooses how stack traces are captured (through the Java runtime, through the native library, or
 * not at all) from the JVM specification version, the VM vendor and the force_java5_stacktrace
 * setting. It keeps the choice and a readable reason in static fields. initStackTracing must run
 * first, and it needs Configuration.currentSettings loaded. Until it runs, tracingMode stays
 * UNAVAILABLE and getStatusMessage returns null.
 */
package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.LogConfig;

public class StackTraceDetector {
  public static int UNAVAILABLE = 0;
  public static int NATIVE = 1;
  public static int JAVA = 2;

  public static String vmVendor;
  public static String specVersionString;
  public static float specVersion;

  public static int tracingMode = UNAVAILABLE;

  private static boolean forceJava5Stacktrace = false;

  private static String statusMessage;

  public static String unsupportedPlatformMessage() {
    return "FusionReactor - not loading FusionReactor library " + "unsupported platform: " + specVersionString + ", "
        + vmVendor;
  }


  public static synchronized void initStackTracing() {
    vmVendor = System.getProperty("java.vm.vendor");
    specVersionString = System.getProperty("java.specification.version");
    try {
      // Parses for example "1.4" to 1.4f. Text that is not a plain float becomes 0, which then
      // takes the below-1.5 branches.
      specVersion = Float.parseFloat(specVersionString);
    } catch (NumberFormatException nfe) {
      LogConfig.logger.warning("Couldn't parse Java spec version: " + specVersionString);
      specVersion = 0f;
    }

    forceJava5Stacktrace = Configuration.currentSettings.getBooleanWithDefault("force_java5_stacktrace", false);

    // When tracing is forced, only a vendor starting with Sun Microsystems may fall back to native
    // for a pre-1.5 spec. The IBM and Apple checks apply only on the unforced path below.
    if (forceJava5Stacktrace) {
      if (specVersion < 1.5) {
        LogConfig.logger.warning("Configuration forced Java Stack Tracing, but installed platform is " + specVersion
            + "; falling back to native.");

        if (isSunJvm()) {
          tracingMode = NATIVE;
          statusMessage = "Stack Tracing is using the native library - Java tracing was forced from configuration, but JVM spec is " + specVersion;
        } else {
          tracingMode = UNAVAILABLE;
          statusMessage = "Strack Tracing is unavailable - Java tracing was forced from configuration, but JVM spec is " + specVersion + ", and could not fall back to native tracing because this is not a SUN JVM (" + vmVendor + ")";
        }
      } else {
        tracingMode = JAVA;
        statusMessage = "Stack Tracing is using Java tracing, forced from the configuration.";
      }
    } else {
      // 1.5f compares equal to 1.5, so spec "1.5" selects JAVA. Spec "1.4" with a Sun Microsystems
      // vendor selects NATIVE.
      if (specVersion >= 1.5) {
        tracingMode = JAVA;
        statusMessage = "Stack Tracing is using the Java runtime, because JVM spec >= 1.5.  (Actual spec " + specVersion
            + ").";
      } else {
        if (isSunJvm()) {
          tracingMode = NATIVE;
          statusMessage = "Stack Tracing is using the native library, because JVM spec < 1.5.  (Actual spec "
              + specVersion + ").";
        } else if (isIbmJvm()) {
          tracingMode = NATIVE;
          statusMessage = "Stack Tracing is using the native library for J9, because JVM spec < 1.5. (Actual spec "
              + specVersion + ").";
        } else if (isAppleJvm()) {
          tracingMode = NATIVE;
          statusMessage = "Stack Tracing is using the native library for Apple, because JVM spec < 1.5. (Actual spec "
              + specVersion + ").";
        } else {
          tracingMode = UNAVAILABLE;
          statusMessage = "Stack Tracing is unavailable because this is not a SUN JVM (" + vmVendor + ")";
        }
      }
    }
  }


  /**
   * Reads vmVendor as set by initStackTracing, so this and the other vendor checks must be called
   * after that method.
   */
  public static boolean isSunJvm() {
    return vmVendor.startsWith("Sun Microsystems");
  }


  public static boolean isIbmJvm() {
    return vmVendor.startsWith("IBM Corporation");
  }


  public static boolean isAppleJvm() {
    // Accepts the Apple vendor string with or without a leading double quote.
    return vmVendor.startsWith("\"Apple") || vmVendor.startsWith("Apple");
  }


  public static String getStatusMessage() {
    return statusMessage;
  }
}
