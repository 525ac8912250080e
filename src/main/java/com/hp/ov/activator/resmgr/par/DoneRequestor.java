package com.hp.ov.activator.resmgr.par;

/**
 * Told when a plug-in asks for its job to be done; handed in by the caller of the adapter.
 */
public interface DoneRequestor {

    public void setDoneRequested();
}
