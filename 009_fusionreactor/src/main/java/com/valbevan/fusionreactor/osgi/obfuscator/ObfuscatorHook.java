package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * Static holder through which the host publishes its {@link IObfuscator} to the request tracking
 * code that runs inside the monitored applications.
 * <p>
 * Until an obfuscator is set, {@link #getObfuscator()} returns one that leaves every value as it
 * is and reports all obfuscation as disabled, so callers never get null.
 */
public class ObfuscatorHook {

    /**
     * Used while no obfuscator has been published: values pass unchanged.
     */
    private static final IObfuscator NONE = new IObfuscator() {

        public String obfuscate(String str, String val) {
            return val;
        }

        /**
         * The parameters are joined with ", ", as they would be listed.
         */
        public String obfuscate(String str, Object[] arr) {
            if (arr == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(arr[i]);
            }
            return sb.toString();
        }

        public boolean isEnabled() {
            return false;
        }

        public boolean isCardObfuscationEnabled() {
            return false;
        }

        public boolean isIPObfuscationEnabled() {
            return false;
        }
    };

    private static volatile IObfuscator INSTANCE = null;

    /**
     * Passing null restores the pass-through obfuscator.
     */
    public static void setObfuscator(IObfuscator obfuscator) {
        INSTANCE = obfuscator;
    }

    /**
     * @return the published obfuscator, or the pass-through one when none is set
     */
    public static IObfuscator getObfuscator() {
        IObfuscator obfuscator = INSTANCE;
        return obfuscator == null ? NONE : obfuscator;
    }
}
