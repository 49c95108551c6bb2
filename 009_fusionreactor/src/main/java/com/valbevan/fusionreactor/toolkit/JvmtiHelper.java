package com.valbevan.fusionreactor.toolkit;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Helper class for determining whether the JVMTI library is installed and supported.
 */
public class JvmtiHelper{
	/**
	 * Each pattern allows leading whitespace and accepts both x64 and x32 names, while the name
	 * constants only cover x64.
	 */
	public static final String UPD_WIN_REGEX = "\\s*?-agentpath:.*frjvmti_x(64|32)\\.dll";
	public static final String UPD_MAC_REGEX = "\\s*?-agentpath:.*libfrjvmti_x(64|32)\\.dylib";
	public static final String UPD_LINUX_REGEX = "\\s*?-agentpath:.*libfrjvmti_x(64|32)\\.so";
	public static final String UPD_WIN = "frjvmti_x64.dll";
	public static final String UPD_MAC = "libfrjvmti_x64.dylib";
	public static final String UPD_LINUX = "libfrjvmti_x64.so";

	/**
	 * Whether the JVMTI agent is supported: the arch is 64 bit and it is not disabled via system property
	 * @return true if 64 bit and not disabled
	 */
	public static boolean isJvmtiLibrarySupported(){
		// The fr.upd.disabled system property set to "true" overrides the architecture check.
		final boolean disableUpd = Boolean.getBoolean("fr.upd.disabled");
		if(disableUpd)
			return false;
		
		// The data model property is checked first; only when it is missing or not a number does
		// the VM name decide.
		String arch = System.getProperty("sun.arch.data.model");
		if(arch != null){
			try{
				int version = Integer.parseInt(arch);
				return version == 64;
			}catch(NumberFormatException nfe){
				// Ignore and fall through
			}
		}

		return System.getProperty("java.vm.name").toLowerCase().contains("64");
	}
	
	/**
	 * Return the JVMTI library file name appropriate for the OS.
	 * @return The JVMTI library file name or empty string if the OS is unsupported.
	 */
	public static String getJvmtiLibraryNameForOS(){
		if(OSUtils.isLinux()){
			return UPD_LINUX;
		}

		if(OSUtils.isMac()){
			return UPD_MAC;
		}

		if(OSUtils.isWindows()){
			return UPD_WIN;
		}
		
		return "";
	}
	
	/**
	 * Get regex matching the -agentpath: argument for the JVMTI agent library for the running OS
	 * @return The regex matching the JVMTI agent path argument or empty string if OS is unknown
	 */
	public static String getJvmtiAgentRegexForOS(){
		if(OSUtils.isLinux()){
			return UPD_LINUX_REGEX;
		}

		if(OSUtils.isMac()){
			return UPD_MAC_REGEX;
		}

		if(OSUtils.isWindows()){
			return UPD_WIN_REGEX;
		}
		
		return "";
	}
	
	/**
	 * Get the -agentpath: argument appropriate for the <code>instanceRoot</code> and OS
	 * @param instanceRoot
	 * @return The JVMTI agent argument string, e.g. -agentpath:/path/to/instance/frjvmti_x64.dll,
	 *         or empty string if unsupported
	 */
	public static String getJvmtiAgentPath(String instanceRoot){
		if(instanceRoot == null){
			throw new IllegalArgumentException("instanceRoot is null");
		}
		
		if(!isJvmtiLibrarySupported()){
			return "";
		}
		
		// No separator is added between -agentpath: and instanceRoot; one separator goes before
		// the library name.
		String base = "-agentpath:" + instanceRoot;
		if(OSUtils.isLinux()){
			return base + File.separator + UPD_LINUX;
		}

		if(OSUtils.isMac()){
			return base + File.separator + UPD_MAC;
		}

		if(OSUtils.isWindows()){
			return base + File.separator + UPD_WIN;
		}
		return "";
	}
	
	/**
	 * Get the CF function name from the class name.
	 * @param classname The full classname of a compiled CFML function
	 * @return The function name (so long as the classname contains $func)
	 */
	public static String getCFFunctionFromClassname(String classname){
		if(classname == null){
			throw new IllegalArgumentException("classname is null");
		}

		int idx = classname.lastIndexOf("$func");
		if(idx != -1){
			// Skips the five chars of "$func", e.g. "cfpage$funcDOIT" gives "doit". Null when the
			// marker is absent.
			return classname.substring(idx + 5).toLowerCase();
		}

		return null;
	}
	
	/**
	 * Get the JVMTI agent library file from the -agentpath: JVM argument, or null if it is not installed
	 * or not supported
	 */
	public static File getInstalledJvmtiAgentPath(){
		if(isJvmtiLibrarySupported()){
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			for(String arg : runtimeMXBean.getInputArguments()){
				String trimmed = arg.trim();
				// On an unknown OS the name is "", so indexOf returns 0 and no -agentpath:
				// argument is matched.
				String libName = getJvmtiLibraryNameForOS();
				int found = trimmed.indexOf(libName);
				if(trimmed.startsWith("-agentpath:") && found != -1 && !libName.isEmpty()){
					// Keeps everything up to the end of the library name, dropping any "=options"
					// suffix after it.
					String path = trimmed.substring("-agentpath:".length(), found + libName.length());
					return new File(path);
				}
			}
		}

		return null;
	}
}
