package com.hp.ov.activator.util;

/**
 * Text could not be encrypted or decrypted.
 */
public class EncryptDecryptException extends Exception {

    public EncryptDecryptException(String message) {
        super(message);
    }
}
