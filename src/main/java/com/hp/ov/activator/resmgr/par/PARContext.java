/*
 * Declares what a plug-in can call on the resource manager, handed to it through
 * PARPlugin.setContext. The run and copy methods come in pairs that differ only in naming the
 * target by String or by InetAddress, and they report outcomes through an ExecutionDescriptor's
 * major and minor codes. Resource and stored-data methods signal failure with PluginException
 * instead. The task-state, transaction-state, done and upload methods have the same signatures as
 * AtomicTaskStateSaver, TransactionStateSaver, DoneRequestor and DataUploader. The two
 * getConnection forms declare the resource manager's pool exceptions.
 */
package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.util.EncryptDecryptException;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;

/**
 * What a plug-in can ask of the resource manager: its names, its log, its archive's resources,
 * scripts and commands run on targets, copies, task and transaction state, stored data,
 * encryption and pooled connections.
 */
public interface PARContext {

    public String getName();

    public String getVersion();

    public String getXID();

    public String getJobId();

    public String getPluginName();

    public String getHostName();

    /**
     * There is one log method for each severity name Logger writes: ERROR, WARNING, INFO, DEBUG
     * and DEBUG2.
     */
    public void logWarning(String msg);

    public void logInfo(String msg);

    public void logError(String msg);

    public void logDebug(String msg);

    public void logDebug2(String msg);

    /**
     * Reads a named resource of the plug-in's archive; failure to read it is declared as
     * PluginException.
     */
    public byte[] getResource(String resourceName) throws PluginException;

    public String getResourceAsString(String resourceName) throws PluginException;

    public ExecutionDescriptor executeScript(String name, InetAddress machine, String[] args) throws PluginException;

    public ExecutionDescriptor executeScript(String name, String machine, String[] args) throws PluginException;

    public ExecutionDescriptor executeScript(String name, String machine, String[] args, boolean useEnv) throws PluginException;

    public ExecutionDescriptor executeScript(String name, InetAddress machine, String[] args, boolean useEnv) throws PluginException;

    public ExecutionDescriptor executeCommand(String commandPath, String machine, String[] args, boolean useEnv) throws PluginException;

    public ExecutionDescriptor executeCommand(String commandPath, InetAddress machine, String[] args, boolean useEnv) throws PluginException;

    public ExecutionDescriptor executeCommand(String commandPath, String scriptPath, String machine, String[] args, boolean useEnv) throws PluginException;

    public ExecutionDescriptor executeCommand(String commandPath, String scriptPath, InetAddress machine, String[] args, boolean useEnv) throws PluginException;

    /**
     * The copy methods declare no checked exception, so a failure shows only in the returned
     * codes.
     */
    public ExecutionDescriptor copyToDest(File source, String machine, File dest);

    public ExecutionDescriptor copyToDest(File source, InetAddress machine, File dest);

    public ExecutionDescriptor copyFromDest(File source, String machine, File dest);

    public ExecutionDescriptor copyFromDest(File source, InetAddress machine, File dest);

    /**
     * These three methods have the same signatures as AtomicTaskStateSaver's.
     */
    public Object saveAtomicTaskState(Object key, Object value, int type);

    public Object getAtomicTaskState(Object key, int type);

    public boolean atomicTaskStateContainsKey(Object key, int type);

    /**
     * Same signature as DoneRequestor's only method.
     */
    public void setDoneRequested();

    /**
     * These three methods have the same signatures as TransactionStateSaver's.
     */
    public Object saveTransactionState(Object key, Object value, int type);

    public Object getTransactionState(Object key, int type);

    public boolean transactionStateContainsKey(Object key, int type);

    /**
     * Same signature as DataUploader's only method.
     */
    public void uploadData(Serializable reqID, Serializable data);

    /**
     * @return the url "db:&lt;message id&gt;" the data is stored under
     */
    public String saveData(String msgUrl, Object msgData, String uploadName, String msgDescr, String dataContentType) throws PluginException, InterruptedException;

    /**
     * Takes raw bytes together with a message id and sequence; readData and readDataAsObject look
     * data up by the same url, id and sequence.
     */
    public String saveData(String msgUrl, long msgID, byte[] msgData, int msgSequence, String uploadName, String msgDescr, String dataContentType) throws PluginException, InterruptedException;

    /**
     * The read and save methods declare InterruptedException, so callers must handle an
     * interrupted thread.
     */
    public Object readDataAsObject(String msgUrl, long msgID, int msgSequence) throws PluginException, InterruptedException;

    public byte[] readData(String msgUrl, long msgID, int msgSequence) throws PluginException, InterruptedException;

    /**
     * encrypt and decrypt report failure only through EncryptDecryptException.
     */
    public String encrypt(String clearText) throws EncryptDecryptException;

    public String decrypt(String encryptedText) throws EncryptDecryptException;

    /**
     * Besides the pool exceptions, both forms declare RemoteObjectException and
     * InterruptedException.
     */
    public Connection getConnection(String poolName) throws RemoteObjectException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException;

    /**
     * Only this form declares PoolInvalidConfigurationException, because only it carries a pool's
     * configuration.
     */
    public Connection getConnection(PoolConfigurationDescriptor poolDescriptor, boolean rollbackAfterRequest) throws RemoteObjectException, PoolInvalidConfigurationException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException;

    /**
     * Declares no exception and returns nothing, so a rejected release cannot be seen by the
     * caller.
     */
    public void releaseConnection(Connection connection);
}
