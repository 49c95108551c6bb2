/*
 * Reads the JVM's class-file version once, caches it, and compares it with the JAVA5 to JAVA8
 * class-file numbers 49 to 52.
 */
package com.valbevan.fusionreactor.toolkit;

public final class JavaUtils{
	private static volatile int JVM_JAVA_VERSION = -1;

	public static final int JAVA5 = 49;
	public static final int JAVA6 = 50;
	public static final int JAVA7 = 51;
	public static final int JAVA8 = 52;

	private static int getJavaVersion(){
		if(JVM_JAVA_VERSION == -1){
			try{
				String classVersion = System.getProperty("java.class.version");
				// A value such as "52.0" truncates to 52; until this runs, the field holds the -1
				// marker.
				JVM_JAVA_VERSION = (int) Float.parseFloat(classVersion);
			}catch(NumberFormatException nfe){
				nfe.printStackTrace();

				// An unparsable version is treated as Java 6.
				JVM_JAVA_VERSION = JAVA6;
			}
		}

		return JVM_JAVA_VERSION;
	}

	public static boolean isJava(int javaVersion){
		return javaVersion == getJavaVersion();
	}

	public static boolean isLtJava(int javaVersion){
		return getJavaVersion() < javaVersion;
	}

	public static boolean isGtJava(int javaVersion){
		return getJavaVersion() > javaVersion;
	}

	public static boolean isPreJava7(){
		return isLtJava(JAVA7);
	}

	public static boolean isAtLeastJava7(){
		return !isPreJava7();
	}

	public static boolean isAtLeastJava8(){
		// Strictly greater than 51, so class version 52 or later.
		return isGtJava(JAVA7);
	}

	public static boolean isAtLeastJava6(){
		// Greater than 49 means Java 6 or later.
		return isGtJava(JAVA5);
	}

}
