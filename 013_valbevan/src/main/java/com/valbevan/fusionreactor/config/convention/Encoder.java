package com.valbevan.fusionreactor.config.convention;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The encodings the configuration uses for secrets: the MD5 digest (upper case hexadecimal, the
 * older form of stored passwords and the form of cookie digests), and salted PBKDF2 password hashes,
 * stored as "iterations:salt:hash" with salt and hash in hexadecimal.
 */
public class Encoder {

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final int PBKDF2_ITERATIONS = 10000;

    private static final int SALT_BYTES = 16;

    private static final int HASH_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param text the text to digest (as UTF-8)
     * @return the MD5 digest of the text in upper case hexadecimal, or null for null text
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return toHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5.
            throw new Error(e);
        }
    }

    /**
     * Tells a stored password in the older MD5 form from a PBKDF2 password.
     *
     * @param storedPassword a stored password
     * @return false if the password has the PBKDF2 form "iterations:salt:hash", true otherwise
     */
    public static boolean isMD5(String storedPassword) {
        return storedPassword == null || !storedPassword.matches("[0-9]+:[0-9a-fA-F]+:[0-9a-fA-F]+");
    }

    /**
     * @param password the plain text password
     * @return a salted PBKDF2 hash of the password, in the form "iterations:salt:hash"
     */
    public static String generatePBKDF2Password(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] hash = pbkdf2(password.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_BYTES);
        return PBKDF2_ITERATIONS + ":" + toHex(salt) + ":" + toHex(hash);
    }

    /**
     * @param password the plain text password given
     * @param storedPassword the stored PBKDF2 password, "iterations:salt:hash"
     * @return true if the password matches the stored one
     */
    public static boolean validatePBKDF2Password(String password, String storedPassword) {
        if (password == null || storedPassword == null || isMD5(storedPassword)) {
            return false;
        }
        String[] parts = storedPassword.split(":");
        int iterations = Integer.parseInt(parts[0]);
        byte[] salt = fromHex(parts[1]);
        byte[] expected = fromHex(parts[2]);
        byte[] actual = pbkdf2(password.toCharArray(), salt, iterations, expected.length);
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available: " + e.getMessage(), e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
