package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.impl.aws;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The primitives of AWS Signature Version 4 (AWS4-HMAC-SHA256): SHA-256 hashing, HMAC-SHA256 and
 * the derivation of the signing key from the secret access key, the date stamp, the region and
 * the service.
 */
public final class AWS4Signer {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private AWS4Signer() {
    }

    /**
     * The SHA-256 hash of the UTF-8 bytes of the text, as lower-case hex.
     *
     * @param text the text to hash
     * @return 64 hex digits
     */
    public static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }

    /**
     * The HMAC-SHA256 of the UTF-8 bytes of the data under the key.
     *
     * @param data the data to sign
     * @param key the key
     * @return the 32-byte MAC
     * @throws GeneralSecurityException if HMAC-SHA256 is not available
     */
    public static byte[] HmacSHA256(String data, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Derives the signing key: HMAC("AWS4" + secret, date stamp), then the region, the service and
     * "aws4_request" in turn.
     *
     * @param key the secret access key
     * @param dateStamp the date as yyyyMMdd (UTC)
     * @param regionName the region, e.g. "us-east-1"
     * @param serviceName the service, e.g. "monitoring"
     * @return the signing key
     * @throws GeneralSecurityException if HMAC-SHA256 is not available
     */
    public static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName)
            throws GeneralSecurityException {
        byte[] kSecret = ("AWS4" + key).getBytes(StandardCharsets.UTF_8);
        byte[] kDate = HmacSHA256(dateStamp, kSecret);
        byte[] kRegion = HmacSHA256(regionName, kDate);
        byte[] kService = HmacSHA256(serviceName, kRegion);
        return HmacSHA256("aws4_request", kService);
    }

    /**
     * @param bytes the bytes
     * @return the bytes as lower-case hex, two digits each
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
