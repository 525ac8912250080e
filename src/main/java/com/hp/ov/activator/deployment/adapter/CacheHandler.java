/*
 * Pools cached plugin instances in two tiers: a map per transaction id, and a general pool of
 * lists shared by all transactions. Each entry is an Object[] of the time it was put and the
 * Cacheable itself. Instances are put under an xid, taken from that xid's map first and from the
 * general pool otherwise, and moved into the general pool by freeXID, which clears their
 * transaction context and destroys those whose PAR definition has since become newer. A
 * low-priority daemon thread, started through start(Logger), periodically destroys general-pool
 * entries older than the expiration period. Every pool access locks on hash, while the shutdown
 * flag is guarded by waitObject.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.par.PARPlugin;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CacheHandler extends Thread {

    /**
     * 1200000 ms is 20 minutes; this value is also used when the system property is absent or not
     * a number.
     */
    public static final long    DEFAULT_EXPIRATION_PERIOD = 1200000; // 20 min
    private long           expirationPeriod;
    /**
     * General pool: key to a List of entries. A key is removed as soon as its list empties, so
     * every list found here is non-empty, which lets getCachedObject call remove(0) without
     * checking.
     */
    private HashMap             hash;
    /**
     * Per-transaction pools: xid to a map of key to a single entry, so a second put of the same
     * key under one xid replaces the first.
     */
    private HashMap				hashXID;
    private Logger              logger;
    private DeploymentAdapter   deploymentAdapater;
    private boolean             shutdown                  = false;
    private Object              waitObject                = new Object();

    public CacheHandler(DeploymentAdapter adap) {
        super("CacheHandler");

        // Save owning deployment adapter
        deploymentAdapater = adap;

        // Creates maps to store plugins
        hash = new HashMap();
        hashXID = new HashMap();

        // Daemon thread with low priority
        setPriority(Thread.MIN_PRIORITY);
        // A daemon thread does not keep the JVM running at exit.
        setDaemon(true);

        try {
            // The property is read in milliseconds. Long.valueOf throws on null or non-numeric
            // text, and that exception selects the default.
            expirationPeriod = Long.valueOf(System
                    .getProperty("hpia.cache_expiration")).longValue();
        } catch (Exception e) {
            expirationPeriod = DEFAULT_EXPIRATION_PERIOD;
        }
    }

    /**
     * Without a logger the thread is not started and logger stays null; the sweep, destroy and
     * freeXID paths all log through it.
     */
    public void start(Logger l) {
        if (l != null) {
            logger = l;
            super.start();
        }
    }

    public void putCachedObject(Cacheable obj, String xid) {
        synchronized (hash) {
        	HashMap xidHash = (HashMap) hashXID.get(xid);
        	if (xidHash==null) {
        		xidHash = new HashMap();
        		hashXID.put(xid, xidHash);
        	}
        	// The stamp records when the entry was put. It travels with the entry into the general
        	// pool, so expiry counts from this moment.
        	xidHash.put(obj.getKey(), new Object[] { new Long(System.currentTimeMillis()), obj });
        }
    }

    public Cacheable getCachedObject(Object key, String xid) {
        synchronized (hash) {
        	HashMap xidHash = (HashMap) hashXID.get(xid);
        	if (xidHash == null) {
        		// The transaction has no pool of its own, so an instance comes from the general
        		// pool. remove(0) takes the earliest entry added, because freeXID appends.
        		List theList = (List)hash.get(key);
        		if (theList==null)
        			return null;
        		Object[] entry = (Object[])theList.remove(0);
        		if (theList.isEmpty()) {
        			hash.remove(key);
        		}
        		Cacheable obj = (Cacheable)entry[1];
        		// Marks the instance as shared rather than reserved for this transaction.
        		obj.setFromGeneralPool(true);
            	return obj;
        	}
        	Object[] entry = (Object[]) xidHash.remove(key);
        	if (entry == null) {
        		List theList = (List)hash.get(key);
        		if (theList==null)
        			return null;
        		Object[] theEntry = (Object[])theList.remove(0);
        		if (theList.isEmpty()) {
        			hash.remove(key);
        		}
        		Cacheable obj = (Cacheable) theEntry[1];
        		obj.setFromGeneralPool(true);
            	return obj;
        	}
        	// An emptied xid map is dropped so hashXID does not keep finished transactions.
        	if (xidHash.isEmpty()) {
        		hashXID.remove(xid);
        	}
        	Cacheable obj = (Cacheable) entry[1];
        	obj.setFromGeneralPool(false);
        	return obj;
        }
    }
    
    public void freeXID(String xid) {
    	// Collects the moved keys so that the redeploy check below examines only the pools that
    	// just received instances.
    	Vector v = new Vector();
        synchronized (hash) {
        	HashMap xidHash = (HashMap) hashXID.remove(xid);
        	if (xidHash != null) {
        		// XID could be found
        		Iterator iter = xidHash.entrySet().iterator();
        		while (iter.hasNext()) {
        			Map.Entry entry = (Map.Entry)iter.next();
        			Object key = entry.getKey();
        			v.addElement(key);
        			List theList = (List)hash.get(key);
        			if (theList == null) {
        				// if the plguin pool is empty
        				theList = new LinkedList();
        				hash.put(key, theList);
        			}
        			// Appended at the end with its original timestamp, so freeing does not reset
        			// the instance's age.
        			theList.add(entry.getValue());
        			/* Clear context from released plugin */
                    PluginCacheable pc = (PluginCacheable) ((Object[])entry.getValue())[1];
                    PARContextImpl ctx = pc.getContext();
                    
                    PARPlugin plugin = (PARPlugin) pc.getObject();
                    // The instance now carries no XID and an empty job id. If setContext fails,
                    // the error is logged and the instance still stays in the pool.
                    ctx.setXID(null);
                    ctx.setJobId("");
                    try{
                        plugin.setContext(ctx);
                    }
                    catch (Exception ex) {
                        logger.enqueue( 0,
                                0,
                                "Deployment Adapter",
                                -1,
                                null,
                                MessageFormat
                                        .format( MsgHandler
                                                .getString( "149", //$NON-NLS-1$
                                                        "Unexpected error setting context for {0}: {1}" ), //$NON-NLS-1$
                                                new Object[] { plugin, ex} ) );
                    }

        		}
        	}
        }
        // Runs after the lock is released and takes it again, so in between other threads may take
        // or expire these entries.
        clearFromGeneralPollIfPluginIsReDeloyed(v);
    }
    
    
    /**
     * Since transaction has ended, it is time to clean the generalPool if any instances of
     * the plugin is being redeployed.
     * 
     * @param v
     */
    private void clearFromGeneralPollIfPluginIsReDeloyed(Vector v){
    	if (v != null){
    		synchronized (hash) { 
    			int size = v.size();
				Vector removeKeyList = new Vector();
				for(int k=0; k < size; k++){

					Object key = v.elementAt(k);
					List theList = (List)hash.get(key);
					if (theList == null) {
						// taken or expired meanwhile: nothing left to check
						continue;
					}
					int plgSize = theList.size();
					// After a removal, j-- and plgSize-- keep the index on the element that slid
					// into the freed slot: in [A,B,C], removing A at j=0 makes the next check j=0,
					// which is now B.
					for(int j=0; j<plgSize; j++){
						if (checkIfPluginIsRedeloyed((Object[])theList.get(j))) {
							theList.remove(j--);
							plgSize--;
						}
					}	
					// Empty keys are only collected here and removed after the loop, which keeps
					// the invariant that general-pool lists are non-empty.
					if(theList.isEmpty()) {
						removeKeyList.addElement(key);

					}					
				} 
				size = removeKeyList.size();
				for (int i=0;i<size;i++){
					hash.remove(removeKeyList.elementAt(i));
				}
				/* neutralize the vector 
				 * Note: It just remove all the elements. It doesn't set to null.
				 * */
				removeKeyList.removeAllElements();
				
			}

    	} // if V != null
    } // method

    private boolean checkIfPluginIsRedeloyed(Object[] entry) {
    	PluginCacheable obj = (PluginCacheable)entry[1];
		String parName = obj.getContext().getName();
		
		//PAR has become newer??
    	long objTs = obj.getLastModified();
    	// Uses the definition timestamp that the deployment adapter stores under the context name;
    	// with objTs 1000 and parTs 2000 the instance is destroyed.
    	long parTs = deploymentAdapater.getParTimeStamps().get(parName).longValue();
    	if ( parTs > objTs) {
    		logger.enqueue(2, 0, "Deployment Adapter", -1, null, 
    				MessageFormat.format("The plugin definition {0} has been modified, hence invoking its destroy() method on instance {1}",
    						parName, obj.getObject()));
    		destroyPlugin(obj);
    		return true;
    	} else if (isShutdown()) {
    		logger.enqueue(2, 0, "Deployment Adapter", -1, null, 
    				MessageFormat.format("The cluster node is being shutdown hence hence invoking destroy() method of plugin definition {0} and instance {1}",
    						parName, obj.getObject()));
    		destroyPlugin(obj);
    		return true;
    	}
    	return false;
	}

	/**
     * Destroy the general pool instances of the plugins whose definitions have been redeployed.
     * 
     * @param v names of the plugin definitions that have been updated
     */
    public void destroyPluginsFromGeneralPoolThatAreRedeployed(Vector<String> v) {
    	
    	// For each name, one full pass over all general-pool lists.
    	synchronized (hash) {
    		Iterator iter = hash.entrySet().iterator();
    		Vector removeKeyList = new Vector();
    		int poolSize = v.size();
    		for(int i=0; i< poolSize; i++ ) {
    			String parName = v.elementAt(i);
    			
    			while (iter.hasNext()) {
    				Map.Entry entry = (Map.Entry)iter.next();
    				
    				Object key = entry.getKey();
    				
    				List theList = (List)entry.getValue();    			
    				
    				int plgSize = theList.size();
    				
    				for(int j=0; j<plgSize; j++){
    					// The same index adjustment as in the freeXID check keeps the scan from
    					// skipping the element after a removed one.
    					if (destroyRedeloyedPlugin((Object[])theList.get(j), parName)) {
    						theList.remove(j--);
    						plgSize--;
    					}
    				}

    				if(theList.isEmpty()) {
    					removeKeyList.addElement(key);

    				}					
    			}
    			// Keys are removed only after the pass ends, since calling hash.remove while
    			// iterating its entry set would make the next iter.next() throw
    			// ConcurrentModificationException.
    			int size = removeKeyList.size();
				for (int m=0;m<size;m++){
					hash.remove(removeKeyList.elementAt(m));
				}
				// Clears the vector.
				removeKeyList.removeAllElements();
				// Restart the iteration for the next plugin name
				iter = hash.entrySet().iterator();
    		}

    	}

    }

    private boolean destroyRedeloyedPlugin(Object[] entry, String parName) {
    	PluginCacheable obj = (PluginCacheable)entry[1];	
    	// Matches on the context name, the same name used as the key of the timestamp map.
    	if (parName.equals( obj.getContext().getName())) {
    		logger.enqueue(2, 0, "Deployment Adapter", -1, null, 
    	    		MessageFormat.format("The plugin definition for {0} has been modified, hence invoking its destroy() method on instance {1}",
    	    				parName, obj.getObject()));

    		destroyPlugin(obj);
    		return true;
        }		
    	return false;
	}

	/**
     * Run process.
     * Periodically destroys expired plugin instances from the general pool.
     */
    public void run() {

        logger.enqueue(2, 0, "Deployment Adapter", -1, null, MessageFormat
                .format(MsgHandler.getString("150",
                        "Using cache_expiration value of {0} ms"),
                        new Object[] { Long.toString(expirationPeriod) }));
   
        for (;;) {
            try {
                logger.enqueue(3, 0, "Deployment Adapter", -1, null,
                        MessageFormat.format("Sleeping for {0} ms",
                                new Object[] { Long.toString(expirationPeriod / 2) }));
                // Sweeps every half period. With the default, an entry aged just under 1200000 ms
                // at one sweep is caught 600000 ms later, so an instance can live up to about
                // 1800000 ms. An interrupt only makes the sweep run early.
                sleep(expirationPeriod / 2);
            }
            catch (Exception e) {
            }

            synchronized (hash) {
                logger.enqueue(3, 0, "Deployment Adapter", -1, null,
                        "Cleaning plug-in cache...");
                logger.enqueue(4, 0, "Deployment Adapter", -1, null,
                        "Cleaning plug-in general cache...");

                Iterator iter = hash.entrySet().iterator();
                Vector keysToDelete = new Vector();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    Object key = entry.getKey();
                    List theList = (List)entry.getValue();
                	// i-- after a removal re-checks the element that shifted into slot i.
                	for(int i=0; i<theList.size(); i++){
                		if (_expired((Object[])theList.get(i))) {
                			theList.remove(i--);
                		}
                	}
                	if (theList.isEmpty()) {
                		keysToDelete.addElement(key);
                	}
                }
                // The keysToDelete should theoritically hold the hash 
                // key of those plugin instance pools become empty.
                for (int i = 0; i < keysToDelete.size(); i++) {
                	hash.remove(keysToDelete.elementAt(i));
                }
                // Clears the vector.
                keysToDelete.removeAllElements();
            }
        }
    }

    /**
     * Check the time stamp
     */
    private boolean _expired(Object[] entry) {
    	long lastUsedStamp = ((Long)entry[0]).longValue();
         // Age is measured from the time the entry was put; an entry exactly expirationPeriod old
         // counts as expired.
         if (System.currentTimeMillis() - lastUsedStamp >= expirationPeriod) {
        	Cacheable obj = (Cacheable)entry[1];	
    		destroyPlugin(obj);
    		return true;
         }
         return false;
    }

 
    /**
     * Errors from destroy are logged rather than thrown, so one failing instance does not abort a
     * sweep or loop.
     */
    public void destroyPlugin(Cacheable obj) {
		logger.enqueue(3, 0, "Deployment Adapter", -1, null, MessageFormat
		                .format("Destroying plug-in ''{0}'' instance {1}...",
		                        new Object[] { obj, obj.getObject() }));
		try {
		    obj.destroy();
		}
		catch (Exception e) {
		    logger.enqueue( 0,
		                    0,
		                    "Deployment Adapter",
		                    -1,
		                    null,
		                    MessageFormat
		                            .format( MsgHandler
		                                    .getString( "151",
		                                                "Error destroying plug-in instance {0}: {1}" ),
		                                    new Object[] {
		                                            				obj.getObject(), e } ) );
		}
	}
  
	/*
	 * destroy all plugins from the general pool when the cluster node is being
	 * shutdown
	 */
	public void destroyPluginsFromGeneralPoolDueToShutdown() {

		// Destroys every general-pool instance regardless of age; per-transaction pools are left
		// untouched.
		synchronized (hash) {
			logger.enqueue(4, 0, "Deployment Adapter", -1, null,
					"Cleaning plug-in general cache due to shutdown...");
			Iterator iter = hash.entrySet().iterator();
			Vector keysToDelete = new Vector();

			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				Object key = entry.getKey();
				List theList = (List)entry.getValue();

				// The i-- after each removal keeps i at 0, so the loop empties the whole list and
				// every key is removed afterwards.
				for(int i=0; i<theList.size(); i++){
					destroyPlugin( (Cacheable) ((Object[])theList.get(i))[1]);
					theList.remove(i--);
				}

				if (theList.isEmpty()) {
					keysToDelete.addElement(key);
				}
			}
			// The keysToDelete should theoritically hold the hash
			// key of those plugin instance pools become empty.
			for (int i = 0; i < keysToDelete.size(); i++) {
				hash.remove(keysToDelete.elementAt(i));
			}
			// Clears the vector.
			keysToDelete.removeAllElements();
		}
	}

	/**
	 * @return the shutdown
	 */
	private boolean isShutdown() {
		// Reading under waitObject pairs with the write in setShutdown, so a flag set on another
		// thread is seen by the sweeping thread.
		synchronized (waitObject) {
			return shutdown;
		}
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public synchronized void setShutdown(boolean state) {
		synchronized (waitObject) {
			this.shutdown = state;
		}
	}
}
