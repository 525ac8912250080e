package com.hp.ov.activator.util;

/**
 * A database sequence could not give a new value.
 */
public class WFDBSequenceException extends Exception {

    public WFDBSequenceException(String message) {
        super(message);
    }
}
