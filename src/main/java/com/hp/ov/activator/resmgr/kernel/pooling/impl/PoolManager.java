package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.pooling.Connection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * In-memory pools of connections, keyed by plug-in name and pool name. A connection handed out
 * is not handed out again until it is released. The connections are stand-ins (see
 * Connection), so a rollback after a request has nothing to roll back.
 */
public class PoolManager {

    private final Map<String, Deque<Connection>> idle = new HashMap<>();
    private final Map<Connection, String> handedOut = new IdentityHashMap<>();

    private static String key(String plugin, String pool) {
        return plugin + "/" + pool;
    }

    /**
     * @throws PoolingException for a pool that was never created
     * @throws PoolExhaustedException when all its connections are handed out
     */
    public synchronized Connection getPoolConnection(String plugin, String pool) throws RMConnectivityException, PoolExhaustedException, PoolingException {
        Deque<Connection> free = idle.get(key(plugin, pool));
        if (free == null) {
            throw new PoolingException(PoolingException.UNKNOWN_REASON, new IllegalArgumentException("No pool " + key(plugin, pool)));
        }
        if (free.isEmpty()) {
            throw new PoolExhaustedException("All connections of pool " + key(plugin, pool) + " are in use");
        }
        Connection c = free.pop();
        handedOut.put(c, key(plugin, pool));
        return c;
    }

    /**
     * Creates the pool the descriptor describes unless it exists, then hands out one of its
     * connections.
     *
     * @throws PoolInvalidConfigurationException when the pool would have no connection, or a
     *         provider belongs to another plug-in
     */
    public synchronized Connection getPoolConnection(PoolConfigurationDescriptor descriptor, boolean rollbackAfterRequest)
            throws RMConnectivityException, PoolInvalidConfigurationException, PoolExhaustedException, PoolingException {
        String key = key(descriptor.getPlugInName(), descriptor.getPoolName());
        if (!idle.containsKey(key)) {
            if (descriptor.getSize() < 1) {
                throw new PoolInvalidConfigurationException("Pool " + key + " must hold at least one connection");
            }
            for (Object provider : descriptor.getConnectionProviderConfigurations()) {
                String owner = ((PoolConnectionProviderConfigurationDescriptor) provider).getPlugInName();
                if (!descriptor.getPlugInName().equals(owner)) {
                    throw new PoolInvalidConfigurationException("A provider of pool " + key + " belongs to " + owner);
                }
            }
            Deque<Connection> free = new ArrayDeque<>();
            for (int i = 0; i < descriptor.getSize(); i++) {
                free.add(new Connection(descriptor.getPlugInName(), descriptor.getPoolName(), i));
            }
            idle.put(key, free);
        }
        return getPoolConnection(descriptor.getPlugInName(), descriptor.getPoolName());
    }

    /**
     * Takes a handed-out connection back into its pool; anything else is ignored.
     */
    public synchronized void releasePoolConnection(Connection connection) {
        String key = handedOut.remove(connection);
        if (key != null) {
            idle.get(key).push(connection);
        }
    }
}
