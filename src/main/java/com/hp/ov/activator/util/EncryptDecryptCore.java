package com.hp.ov.activator.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of text with the JDK's ciphers. The key is derived from the pass phrase in
 * the system property hpia.encryption_passphrase; without it a key is made for the life of
 * this JVM. Cipher text is Base64 of a random 12-byte nonce followed by the encrypted bytes.
 */
public class EncryptDecryptCore {

    private static final int NONCE_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKey key;

    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (key == null) {
            String phrase = System.getProperty("hpia.encryption_passphrase");
            if (phrase == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
            } else {
                byte[] salt = "deployment-engine".getBytes(StandardCharsets.UTF_8);
                PBEKeySpec spec = new PBEKeySpec(phrase.toCharArray(), salt, 65536, 256);
                byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                key = new SecretKeySpec(bytes, "AES");
            }
        }
        return key;
    }

    public static String encrypt(String clearText) throws EncryptDecryptException {
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptDecryptException(e.toString());
        }
    }

    /**
     * @throws EncryptDecryptException when the text is not a cipher text made with this key
     */
    public static String decrypt(String encryptedText) throws EncryptDecryptException {
        try {
            byte[] all = java.util.Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, NONCE_BYTES));
            return new String(cipher.doFinal(all, NONCE_BYTES, all.length - NONCE_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptDecryptException(e.toString());
        }
    }
}
