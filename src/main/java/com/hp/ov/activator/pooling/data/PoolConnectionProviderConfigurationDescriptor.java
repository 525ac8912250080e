package com.hp.ov.activator.pooling.data;

/**
 * Configuration of one provider of a pool's connections.
 */
public class PoolConnectionProviderConfigurationDescriptor {

    private String plugInName;

    public void setPlugInName(String plugInName) {
        this.plugInName = plugInName;
    }

    public String getPlugInName() {
        return plugInName;
    }
}
