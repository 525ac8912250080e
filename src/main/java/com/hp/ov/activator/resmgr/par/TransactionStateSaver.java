package com.hp.ov.activator.resmgr.par;

/**
 * Keeps the state of the running transaction; handed in by the caller of the adapter.
 */
public interface TransactionStateSaver {

    public Object saveTransactionState(Object key, Object value, int type);

    public Object getTransactionState(Object key, int type);

    public boolean transactionStateContainsKey(Object key, int type);
}
