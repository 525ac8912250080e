package com.hp.ov.activator.resmgr.exception;

/**
 * The system database cannot be reached.
 */
public class RMConnectivityException extends Exception {

    public RMConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
