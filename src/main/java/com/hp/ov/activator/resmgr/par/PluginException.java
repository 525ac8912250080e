package com.hp.ov.activator.resmgr.par;

/**
 * Failure of a plug-in or of its access to its archive.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
