/*
 * Extends the plugin context with purging of deployment-adapter cache entries by namespace,
 * through the context's own reference to the adapter.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.par.PARContextAdmin;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.util.AttributeValue;

import java.io.File;

/**
 * The same as PARContextImpl, plus removal of cache entries
 * through the deployment adapter.
 */
public class PARContextAdminImpl extends PARContextImpl implements PARContextAdmin{
    
    /**
     * Kept so removeFromCache can reach the adapter; either constructor sets it once, and the code
     * here never null-checks it.
     */
    private final DeploymentAdapter depAdapter;

    /**
     * The two constructors differ only in whether a job directory is passed on to the superclass.
     */
    PARContextAdminImpl(Logger logger, DeploymentAdapter depAdapter, PAR par, File jobDirectory, AttributeValue[] attributes, ScriptDeployerFactory sdf, PARClassLoader cl, PoolManager poolmgr) {
        super(logger, depAdapter, par, jobDirectory, attributes, sdf, cl, poolmgr);
        this.depAdapter = depAdapter;
    }
    
    PARContextAdminImpl(Logger logger, DeploymentAdapter depAdapter, PAR par, AttributeValue[] attributes, ScriptDeployerFactory sdf, PARClassLoader cl, PoolManager poolmgr) {
        super(logger, depAdapter, par, attributes, sdf, cl, poolmgr);
        this.depAdapter = depAdapter;
    }

    /**
     * Turns the adapter's boolean into an ExecutionDescriptor: true gives codes 0,0 with message
     * key 40, false gives codes 1,2 with key 41; the quoted strings are MsgHandler's fallback
     * texts.
     */
    public ExecutionDescriptor removeFromCache(String nameSpace) {
        if (depAdapter.removeFromCache(nameSpace))
            return new ExecutionDescriptor(0, 0,
                                           MsgHandler.getString("40", "Cache entries successfully removed"), "", "");
        return new ExecutionDescriptor(1, 2, MsgHandler.getString("41", "Unable to remove all cache entries"),
                                       "", "");
    }

}
