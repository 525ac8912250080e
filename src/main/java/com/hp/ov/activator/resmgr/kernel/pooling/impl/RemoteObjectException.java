package com.hp.ov.activator.resmgr.kernel.pooling.impl;

/**
 * The remote end of a pooled connection failed.
 */
public class RemoteObjectException extends Exception {
}
