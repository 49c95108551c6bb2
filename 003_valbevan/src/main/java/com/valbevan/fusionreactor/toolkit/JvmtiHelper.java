package com.valbevan.fusionreactor.toolkit;

import java.io.File;

/**
 * Utilities to help get JVMTI Agent information.
 */
public class JvmtiHelper
{
   /**
    * Update regex elements
    */
   public static final String UPD_WIN_REGEX = "\\s*?-agentpath:.*frjvmti_x(64|32)\\.dll";
   public static final String UPD_MAC_REGEX = "\\s*?-agentpath:.*libfrjvmti_x(64|32)\\.dylib";
   public static final String UPD_LINUX_REGEX = "\\s*?-agentpath:.*libfrjvmti_x(64|32)\\.so";

   /**
    * Update names for each platform 
    */
   public static final String UPD_WIN = "frjvmti_x64.dll";
   public static final String UPD_MAC = "libfrjvmti_x64.dylib";
   public static final String UPD_LINUX = "libfrjvmti_x64.so";

   /**
    * Check if JVMTI is supported by the FusionReactor installation.
    * 
    * Default behaviour for this check is to check if the JVM is 64bit.
    * 
    * If the system property <i>fr.upd.disabled</i> is set to true, this method
    * will return false.
    * 
    * @return true if jvmti is supported
    */
   public static boolean isJvmtiLibrarySupported()
   {
      // True only when the property text is "true", ignoring case.
      final boolean disableUpd = Boolean.getBoolean("fr.upd.disabled");
      if (disableUpd)
         return false;
      String arch = System.getProperty("sun.arch.data.model");
      if (arch != null)
      {
         try
         {
            final int version = Integer.parseInt(arch);
            // A 32-bit JVM is reported as unsupported.
            return version == 64;
         }
         catch (NumberFormatException nfe)
         {
         }
      }
      // Fallback when sun.arch.data.model is missing or not a number; throws a
      // NullPointerException if java.vm.name is unset.
      return System.getProperty("java.vm.name").toLowerCase().contains("64");
   }

   /**
    * Returns which JVMTI plugin is applicable for current FusionReactor
    * installation as a file name.
    * 
    * @return jvmti plugin name
    */
   public static String getJvmtiLibraryNameForOS()
   {
      if (OSUtils.isLinux())
      {
         return UPD_LINUX;
      }
      else if (OSUtils.isMac())
      {
         return UPD_MAC;
      }
      else if (OSUtils.isWindows())
      {
         return UPD_WIN;
      }
      // An empty string means the OS is not Linux, Mac or Windows.
      return "";
   }

   /**
    * The patterns match any prefix path and either the x64 or x32 name, though only x64 names are
    * built.
    */
   public static String getJvmtiAgentRegexForOS()
   {
      if (OSUtils.isLinux())
         return UPD_LINUX_REGEX;
      else if (OSUtils.isMac())
         return UPD_MAC_REGEX;
      else if (OSUtils.isWindows())
         return UPD_WIN_REGEX;
      return "";
   }

   /**
    * Get the agentpath of the jvmti plugin for the OS<br>
    * 
    * If this method is called on a system that has no upd agent, a empty string
    * is returned.
    * 
    * @param instanceRoot The FusionReactor instance root
    * @return the agent path
    */
   public static String getJvmtiAgentPath(String instanceRoot)
   {
      if (instanceRoot == null)
         throw new IllegalArgumentException("instanceRoot is null");
      // An unsupported JVM returns an empty string, the same as an unknown OS.
      if (!isJvmtiLibrarySupported())
         return "";
      // instanceRoot is used as given; the separator is added between it and the library name.
      String base = "-agentpath:" + instanceRoot;
      if (OSUtils.isLinux())
         return base + File.separator + UPD_LINUX;
      else if (OSUtils.isMac())
         return base + File.separator + UPD_MAC;
      else if (OSUtils.isWindows())
         return base + File.separator + UPD_WIN;
      return "";
   }

   /**
    * If this is a classname of a CFML $func class, then extract the function
    * name.
    * 
    * This method looks for $func in the string, then extracts the function name
    * as lower case.
    * 
    * @param classname the class name to search
    * @return the function name or null if not found
    */
   public static String getCFFunctionFromClassname(String classname)
   {
      if (classname == null)
         throw new IllegalArgumentException("classname is null");
      // The last match wins; for example "cf$funcFOO" gives "foo".
      int idx = classname.lastIndexOf("$func");
      if (idx != -1)
      {
         // The 5 is the length of "$func".
         return classname.substring(idx + 5).toLowerCase();
      }
      return null;
   }

}
