package com.hp.ov.activator.resmgr.kernel.pooling;

/**
 * The pool is closed.
 */
public class PoolClosedException extends Exception {
}
