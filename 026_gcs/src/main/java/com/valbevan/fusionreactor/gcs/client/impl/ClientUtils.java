package com.valbevan.fusionreactor.gcs.client.impl;

/**
 * Helpers of the Cloud client pages.
 */
public final class ClientUtils {

    /**
     * How many characters at the end of a key stay readable.
     */
    private static final int VISIBLE_CHARACTERS = 4;

    private ClientUtils() {
    }

    /**
     * Masks a licence key for display: every letter and digit but the last four becomes 'X', the
     * separators stay, e.g. "AB12-CD34-EF56" gives "XXXX-XXXX-EF56".
     *
     * @param key the key, or null
     * @return the masked key, or null for null
     */
    public static String obfuscateKey(String key) {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(key.length());
        int visibleFrom = key.length() - VISIBLE_CHARACTERS;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            sb.append(i < visibleFrom && Character.isLetterOrDigit(c) ? 'X' : c);
        }
        return sb.toString();
    }
}
