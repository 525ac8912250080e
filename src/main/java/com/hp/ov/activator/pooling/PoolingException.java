package com.hp.ov.activator.pooling;

/**
 * A pooling operation failed; the reason code says why.
 */
public class PoolingException extends Exception {

    public static final int UNKNOWN_REASON = 0;

    public PoolingException(int reason, Throwable cause) {
        super("reason " + reason, cause);
    }
}
