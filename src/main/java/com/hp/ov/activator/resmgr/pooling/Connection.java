/*
 * Stand-in: a pooled connection to a device. No device is connected; the object only stands
 * for one of a pool's connections, so that the pool manager can hand it out and take it back.
 */
package com.hp.ov.activator.resmgr.pooling;

public class Connection {

    private final String plugInName;
    private final String poolName;
    private final int number;

    public Connection(String plugInName, String poolName, int number) {
        this.plugInName = plugInName;
        this.poolName = poolName;
        this.number = number;
    }

    public String toString() {
        return plugInName + "/" + poolName + "#" + number;
    }
}
