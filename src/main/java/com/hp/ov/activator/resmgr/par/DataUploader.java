package com.hp.ov.activator.resmgr.par;

import java.io.Serializable;

/**
 * Receives the data a plug-in uploads; handed in by the caller of the adapter.
 */
public interface DataUploader {

    public void uploadData(Serializable reqID, Serializable data);
}
