package com.valbevan.fusionreactor.toolkit.encrypt;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts text with DES under a key made from a pass phrase (PBEWithMD5AndDES), giving Base64.
 */
public class DesEncrypter {

    private static final byte[] SALT = {(byte) 0xa9, (byte) 0x9b, (byte) 0xc8, (byte) 0x32,
        (byte) 0x56, (byte) 0x35, (byte) 0xe3, (byte) 0x03};

    private static final int ITERATIONS = 19;

    private final Cipher encryptor;

    /**
     * @param passPhrase the phrase the key is made from
     * @throws GeneralSecurityException when the JVM offers no PBEWithMD5AndDES
     */
    public DesEncrypter(String passPhrase) throws GeneralSecurityException {
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
            .generateSecret(new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATIONS));
        encryptor = Cipher.getInstance(key.getAlgorithm());
        encryptor.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, ITERATIONS));
    }

    /**
     * @param text the text to encrypt
     * @return the encrypted UTF-8 bytes of the text, in Base64
     * @throws GeneralSecurityException when encryption fails
     */
    public synchronized String encrypt(String text) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(encryptor.doFinal(text.getBytes(Charset.forName("UTF-8"))));
    }
}
