package com.hp.ov.activator.resmgr.par;

/**
 * What a plug-in can ask of the resource manager.
 */
public interface PARContext {
}
