/*
 * Cache entry that holds a loaded PAR plugin together with its context and the PAR's last-modified
 * time.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.resmgr.par.PARPlugin;

public class PluginCacheable extends Cacheable {
    private PARContextImpl pcimpl;
    /**
     * The PAR modification time given at creation; nothing here changes it afterwards.
     */
    private long lastModified;
    
    public PluginCacheable(PARKey key, PARPlugin plugin, PARContextImpl pcimpl, long parLastModifiedTime) {
        super(key, plugin);
        this.pcimpl = pcimpl;
        lastModified = parLastModifiedTime;
    }
    
    /* (non-Javadoc)
     * @see com.hp.ov.activator.deployment.adapter.Cacheable#destroy()
     */
    public void destroy() {
        // clean up data structures
        ((PARPlugin)obj).destroy();
    }

    public PARContextImpl getContext() {
        return pcimpl;
    }
    
    /**
     * Labels the entry by the context's name and version, for example p - 1.0.
     */
    public String toString() {
        return pcimpl.getName()+ " - " + pcimpl.getVersion();
    }

    public long getLastModified() {
        return lastModified;
    }

}
