package com.hp.ov.activator.pooling;

/**
 * A pool cannot be made from the configuration given.
 */
public class PoolInvalidConfigurationException extends Exception {

    public PoolInvalidConfigurationException(String message) {
        super(message);
    }
}
