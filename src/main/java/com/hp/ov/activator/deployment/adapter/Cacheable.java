package com.hp.ov.activator.deployment.adapter;

/**
 * Wrapper that CacheHandler stores. key selects the pool entry, and destroy is called when the
 * handler drops the instance for expiry, redeployment or shutdown.
 */
public abstract class  Cacheable {

	protected Object key;
	protected Object obj;
    /**
     * Indicate whether the object was taken from the general pool.
     */
    private boolean fromGeneralPool;

	public Cacheable(Object key, Object obj) {
		this.key = key;
		this.obj = obj;
	}
	
	public Object getKey() {
		return key;
	}
	
	/**
	 * @return the cached object.
	 */
	public Object getObject() {
		return obj;
	}

    /**
     * @param fromGeneralPool whether the object was taken from the general pool.
     */
    public void setFromGeneralPool(boolean fromGeneralPool) {
        this.fromGeneralPool = fromGeneralPool;
    }

    /**
     * @return Returns the isFromGeneralPool.
     */
    public boolean isFromGeneralPool() {
        return fromGeneralPool;
    }

	public abstract void destroy();


}
