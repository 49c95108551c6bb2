package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * The ObfuscatorModule provides access to features needed to disguise values sniffed by FR that
 * are of a sensitive nature.
 * <p>
 * Examples of this include SQL statements, request parameters etc that might leak private data
 */
public interface IObfuscator {

    /**
     * Form The {@link String}, return a obfuscated {@link String}
     *
     * @param str The String to obfuscate
     * @param val The parameter being obfuscated
     */
    String obfuscate(String str, String val);

    /**
     * Form The {@link String}, return a obfuscated {@link String}
     *
     * @param str The String to obfuscate
     * @param arr The parameters being obfuscated
     */
    String obfuscate(String str, Object[] arr);

    /**
     * Tests if obfuscation is enabled.
     *
     * @return true if obfuscation is enabled
     */
    boolean isEnabled();

    /**
     * Tests if credit card obfuscation is enabled.
     *
     * @return true if credit card obfuscation is enabled
     */
    boolean isCardObfuscationEnabled();

    /**
     * Tests if client IP address obfuscation is enabled.
     *
     * @return true if client IP addresses are obfuscated
     */
    boolean isIPObfuscationEnabled();
}
