/*
 * Selects the file names of the native libraries that belong to the current operating system. Each
 * system flag is computed once from a prefix of the lower-cased os.name when the class loads.
 * getNativeLibraryNames returns the name list for the first flag that is set.
 */
package com.valbevan.fusionreactor.install;

public class NativeLibManager {
	private static boolean				isAIX					= System.getProperty("os.name", "").toLowerCase().startsWith("aix");
	private static boolean				isHPUX					= System.getProperty("os.name", "").toLowerCase().startsWith("hp-ux");
	private static boolean				isLinux				= System.getProperty("os.name", "").toLowerCase().startsWith("linux");
	/**
	 * Requires the prefix "mac os" after lower-casing, so "Mac OS X" matches.
	 */
	private static boolean				isMacOS				= System.getProperty("os.name", "").toLowerCase().startsWith("mac os");
	private static boolean				isSunOS				= System.getProperty("os.name", "").toLowerCase().startsWith("sunos");
	private static boolean				isWindows			= System.getProperty("os.name", "").toLowerCase().startsWith("win");
	private static final String[]		nlAIX				= new String[] { "libFusionReactor.aix.so" };
	private static final String[]		nlHPUX				= new String[] { "libFusionReactor.ia64.so" };
	/**
	 * Each list starts with a base name followed by variants named by architecture; this class
	 * only selects the list and makes no choice by architecture.
	 */
	private static final String[]		nlLinux				= new String[] { "libFusionReactor.so", "libFusionReactor-linux-x86_64.so",
																			"libFusionReactor-linux-ppc.so",
																			"libFusionReactor-linux-ppc64.so" };
	private static final String[]		nlMacOS				= new String[] { "libFusionReactor.jnilib", "libFusionReactor-macos-x86_64.jnilib",
																			"libFusionReactor-macos-ppc.jnilib",
																			"libFusionReactor-macos-ppc64.jnilib" };
	private static final String[]		nlSunOS				= new String[] { "libFusionReactor.sparc.so",
																			"libFusionReactor-solaris-sparc64.so",
																			"libFusionReactor-solaris-i386.so",
																			"libFusionReactor-solaris-x86_64.so" };
	private static final String[]		nlWindows			= new String[] { "FusionReactor.dll", "FusionReactor-windows-x86_64.dll" };

	/**
	 * Checks run in a fixed order (Windows, Linux, SunOS, Mac OS, AIX, HP-UX) and the first match
	 * wins; an unrecognised system gets an empty array. The static arrays themselves are returned,
	 * so a caller writing into one changes what later calls return.
	 */
	public static String[] getNativeLibraryNames() {

		if (isWindows) {
			return nlWindows;
		} else if (isLinux) {
			return nlLinux;
		} else if (isSunOS) {
			return nlSunOS;
		} else if (isMacOS) {
			return nlMacOS;
		} else if (isAIX) {
			return nlAIX;
		} else if (isHPUX) {
			return nlHPUX;
		} else {
			return new String[0];
		}
	}
}
