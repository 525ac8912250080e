package com.hp.ov.activator.resmgr.kernel.pooling;

/**
 * Every connection of the pool is handed out.
 */
public class PoolExhaustedException extends Exception {

    public PoolExhaustedException(String message) {
        super(message);
    }
}
