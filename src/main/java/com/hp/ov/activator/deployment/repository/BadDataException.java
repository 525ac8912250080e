/*
 * Checked exception for data rejected as bad; its four constructors pass message and cause
 * straight to Exception.
 */
package com.hp.ov.activator.deployment.repository;

public class BadDataException extends Exception {

    public BadDataException() {
    }

    public BadDataException(String message) {
        super(message);
    }

    public BadDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadDataException(Throwable cause) {
        super(cause);
    }
}
