package com.hp.ov.activator.resmgr.kernel;

/**
 * Settings of the resource manager, from system properties.
 */
public class RMConfiguration {

    /**
     * @return the pause before a plug-in's data is saved, in ms, from
     *         hpia.plugin_save_data_sleep_interval; 0 (no pause) when unset
     */
    public static long getPluginSaveDataSleepInterval() {
        return Long.getLong("hpia.plugin_save_data_sleep_interval", 0L);
    }

    /**
     * @return the pause before a plug-in's data is read, in ms, from
     *         hpia.plugin_read_data_sleep_interval; 0 (no pause) when unset
     */
    public static long getPluginReadDataSleepInterval() {
        return Long.getLong("hpia.plugin_read_data_sleep_interval", 0L);
    }
}
