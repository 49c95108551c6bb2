package com.valbevan.fusionreactor.toolkit.encrypt;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Keeps passwords out of plain sight in configuration files and URLs: DES under a fixed key, written
 * as lower-case hex so the result can stand in a URL or a properties file as it is. This hides a
 * password from a casual reader; it is no protection against anyone who has this class.
 */
public final class Des {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final byte[] KEY = "fr.conf!".getBytes(UTF8);

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Des() {
    }

    /**
     * Encodes a value.
     *
     * @param plain the value; null gives null
     * @return the encoded value, in hex
     */
    public static String enc(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8));
            char[] hex = new char[encrypted.length * 2];
            for (int i = 0; i < encrypted.length; i++) {
                hex[2 * i] = HEX[(encrypted[i] >> 4) & 0xf];
                hex[2 * i + 1] = HEX[encrypted[i] & 0xf];
            }
            return new String(hex);
        } catch (GeneralSecurityException gse) {
            // DES is in every JVM
            throw new IllegalStateException(gse);
        }
    }

    /**
     * Decodes a value made by {@link #enc(String)}.
     *
     * @param encoded the encoded value; null gives null
     * @return the plain value; a value that is not in encoded form (one written by hand, for example)
     *         is returned as it is
     */
    public static String dec(String encoded) {
        if (encoded == null) {
            return null;
        }
        if (encoded.length() == 0 || encoded.length() % 16 != 0) {
            return encoded;
        }
        byte[] encrypted = new byte[encoded.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            int high = Character.digit(encoded.charAt(2 * i), 16);
            int low = Character.digit(encoded.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return encoded;
            }
            encrypted[i] = (byte) ((high << 4) | low);
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), UTF8);
        } catch (GeneralSecurityException gse) {
            // hex, but not made by enc
            return encoded;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }
}
