package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;

/**
 * A plug-in context that may also clear the record of the targets a PAR was deployed to.
 */
public interface PARContextAdmin extends PARContext {

    public ExecutionDescriptor removeFromCache(String pluginName);
}
