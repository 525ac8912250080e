package com.hp.ov.activator.resmgr.par;

/**
 * Keeps the state of the running atomic task; handed in by the caller of the adapter.
 */
public interface AtomicTaskStateSaver {

    public Object saveAtomicTaskState(Object key, Object value, int type);

    public Object getAtomicTaskState(Object key, int type);

    public boolean atomicTaskStateContainsKey(Object key, int type);
}
