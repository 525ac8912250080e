package com.hp.ov.activator.pooling.data;

import java.util.List;

/**
 * Configuration of a pool: its name, the plug-in it belongs to, how many connections it holds
 * and the providers of those connections.
 */
public class PoolConfigurationDescriptor {

    private final String poolName;
    private final int size;
    private final List connectionProviderConfigurations;
    private String plugInName;

    public PoolConfigurationDescriptor(String poolName, int size, List connectionProviderConfigurations) {
        this.poolName = poolName;
        this.size = size;
        this.connectionProviderConfigurations = connectionProviderConfigurations;
    }

    public String getPoolName() {
        return poolName;
    }

    public int getSize() {
        return size;
    }

    public List getConnectionProviderConfigurations() {
        return connectionProviderConfigurations;
    }

    public void setPlugInName(String plugInName) {
        this.plugInName = plugInName;
    }

    public String getPlugInName() {
        return plugInName;
    }

    public String toString() {
        return plugInName + "/" + poolName;
    }
}
