package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.servicebuilder.model.PAR;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Lets only one thread deploy a given PAR to an address while the others wait for it.
 */
public class DeployMonitor {
    
    /* Maps each plugin/address key to a one-element flag that is set
     * once the plugin has been deployed
     */
    private HashMap hash;
    
    public DeployMonitor() {
    	hash = new HashMap();
    }
    
    /*
     * Return true if other threads have deployed this plugin
     * */
    public boolean blockIfNeeded(PAR p, InetAddress addr) {
        // The first caller gets false and must deploy, then call notifyThreads. Later callers wait
        // until the flag is set and get true. Any exception while waiting is swallowed and also
        // yields true.
        boolean[] o;
        synchronized (hash) {
            PARKey key = new PARKey(p, addr);
            o = (boolean[])hash.get(key);
            if (o == null) {
            	// No thread is deploying the plug-in yet.
            	// Add key to the map
            	o = new boolean[1];
            	hash.put(key, o);
            	return false;
            }
        }
	    try {
	        synchronized (o) {
	            // Testing the flag under o's lock means a notify that arrives before the wait is
	            // not lost.
	            while (!o[0])
	                o.wait();
	        }
	    }
	    catch (Exception e) {
	    }
	    return true;
    }
    
    public void notifyThreads(PAR p, InetAddress addr) {
	    synchronized (hash) {
	        PARKey key = new PARKey(p, addr);
	        boolean[] o = (boolean[])hash.get(key);
			if (o != null) {
				try {
				    synchronized (o) {
				        o[0] = true;
				        o.notifyAll();
				    }
				}
				catch (Exception e) {
				}
				// Removing the key makes the next caller start a new deployment round.
				hash.remove(key);
				
			}
	    }
    }
    
}
