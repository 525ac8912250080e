package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.util.AttributeTable;

/**
 * Implemented by the main class of every plug-in. Its tasks are public methods
 * task_&lt;name&gt;(int operation, String... one per argument) returning an ExecutionDescriptor.
 */
public interface PARPlugin {

    public void setContext(PARContext context);

    /**
     * @param config the configuration parameters of the plug-in's descriptor
     */
    public void init(AttributeTable config) throws PluginException;

    public void destroy();
}
