/*
 * Gives plugins a global context that keeps the superclass's identity getters, logging, resource
 * lookup, host name and encryption, but refuses every per-job operation. The constructor sets the
 * plugin name, XID and job id once through the superclass setters. After that, the public setters
 * here throw, so that identity cannot change. Script and command execution, file copying, cache
 * removal, task and transaction state, data upload and storage, and pool connections each throw
 * UnsupportedOperationException, whose message appends getXID().
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.DoneRequestor;
import com.hp.ov.activator.resmgr.par.PARContextAdmin;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.resmgr.par.TransactionStateSaver;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.util.AttributeValue;
import com.hp.ov.activator.util.EncryptDecryptException;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;

/**
 * GlobalContext wrapper.
 */
public class PARContextAdminGlobal extends PARContextAdminImpl implements PARContextAdmin{
    /**
     * Calls the superclass constructor that takes no job directory, sets the plugin name from
     * getName(), and uses the same id as both XID and job id.
     */
    PARContextAdminGlobal(Logger logger, DeploymentAdapter depAdapter, PAR par, AttributeValue[] attributes, ScriptDeployerFactory sdf, PARClassLoader cl, PoolManager poolmgr, String id) {
        super(logger, depAdapter, par, attributes, sdf, cl, poolmgr);
        // The setters are called on super on purpose: this class overrides setPluginName, setXID
        // and setJobId to throw, so calling them without super would make construction fail.
        super.setPluginName(getName());
        // XID and job id get the same value, so the global context has no separate job identity;
        // the refusal messages below report getXID().
        super.setXID(id);
        super.setJobId(id);
    }
    
    /**
     * Forwards to the superclass unchanged; the global context adds nothing to the values fixed
     * during construction.
     */
    public String getName() {
        return super.getName();
    }

    public String getXID() {
        return super.getXID();
    }

    public String getJobId() {
        return super.getJobId();
    }
    
    public String getPluginName() {
        return super.getPluginName();
    }
    
    public String getVersion() {
        return super.getVersion();
    }

    /**
     * Package-private, so only code in this package can read the attributes through the global
     * context.
     */
    AttributeValue[] getAttributes() {
        return super.getAttributes();
    }
    
    /**
     * Logging is one of the services a global context keeps; each level forwards the message
     * unchanged to the superclass.
     */
    public void logWarning(String message) {
        super.logWarning(message);
    }

    public void logInfo(String message) {
        super.logInfo(message);
    }
    
    public void logError(String message) {
        super.logError(message);
    }
    
    public void logDebug(String message) {
        super.logDebug(message);
    }
    
    public void logDebug2(String message) {
        super.logDebug2(message);
    }
    
    /**
     * Resource reads stay available to global callers, and the superclass's PluginException
     * propagates unchanged.
     */
    public byte[] getResource(String resourceName) throws PluginException {
        return super.getResource(resourceName);
    }
    
    public String getResourceAsString(String resourceName) throws PluginException {
        return super.getResourceAsString(resourceName);
    }
    
    public String getHostName() {
        return super.getHostName();
    }
    
    /**
     * Encryption and decryption also forward, so code holding only the global context can still
     * encrypt and decrypt values; EncryptDecryptException passes through.
     */
    public String encrypt(String plainText) throws EncryptDecryptException {
        return super.encrypt(plainText);
    }
    
    public String decrypt(String encryptedText) throws EncryptDecryptException {
        return super.decrypt(encryptedText);
    }
    
    /**
     * Overrides the cache removal inherited from PARContextAdminImpl, so a global context cannot
     * clear deployment-adapter cache entries; it throws instead of returning a failure descriptor.
     */
    public ExecutionDescriptor removeFromCache(String pluginName) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * Every script overload throws before touching its arguments, whether it takes an InetAddress
     * or a service-type address and whether or not arguments are hidden; the declared
     * PluginException is never raised here.
     */
    public ExecutionDescriptor executeScript(String scriptName, InetAddress address, String[] arguments) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor executeScript(String scriptName, String serviceTypeAddress, String[] arguments) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor executeScript(String scriptName, String serviceTypeAddress,  String[] arguments,boolean hiddenArgs) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor executeScript(String scriptName, InetAddress address,  String[] arguments,boolean hiddenArgs) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * Command execution is refused the same way in all four overloads, with or without a user
     * name.
     */
    public ExecutionDescriptor executeCommand(String command,  String serviceTypeAddress,  String[] arguments,boolean hiddenArgs) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor executeCommand(String command, InetAddress address,  String[] arguments,boolean hiddenArgs) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor executeCommand(String command, String username,  String serviceTypeAddress,  String[] arguments,boolean hiddenArgs) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor executeCommand(String command, String username, InetAddress address,  String[] arguments,boolean hiddenArgs) throws PluginException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * File copies in either direction are refused; callers see an unchecked
     * UnsupportedOperationException that the signature does not declare.
     */
    public ExecutionDescriptor copyToDest(File fromLocation, String serviceTypeAddress, File toLocation) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor copyToDest(File fromLocation, InetAddress address, File toLocation) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor copyFromDest(File fromLocation, String serviceTypeAddress, File toLocation) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public ExecutionDescriptor copyFromDest(File fromLocation, InetAddress address, File toLocation) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }

    /**
     * These setters throw so that the XID, job id, plugin name and logger stay as construction
     * left them for the life of the global context.
     */
    public void setXID(String xid) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }

    public void setJobId(String jobId) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public void setLog(Logger logger) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public void setPluginName(String name) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * Saving, reading and key checks on atomic-task state all throw, whatever the key or scope
     * value.
     */
    public Object saveAtomicTaskState(Object key, Object value, int scope) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public Object getAtomicTaskState(Object key, int scope) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }

    public boolean atomicTaskStateContainsKey(Object key, int scope) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * Done requests are refused, as are the injection setters further down for the data uploader,
     * state savers and done requestor.
     */
    public void setDoneRequested() {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * Saving, reading and key checks on transaction state throw without inspecting the key or
     * scope.
     */
    public Object saveTransactionState(Object key, Object value, int scope) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    

    public Object getTransactionState(Object key, int scope) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public boolean transactionStateContainsKey(Object key, int scope) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }

    /**
     * Data upload throws before the key or value is examined, so a null argument gives the same
     * exception.
     */
    public void uploadData(Serializable key, Serializable value) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    

    public void setDataUploader(DataUploader dataUploader) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }

    public void setAtomicTaskStateSaver(AtomicTaskStateSaver atomicTaskStateSaver) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }

    public void setTransactionStateSaver(TransactionStateSaver transactionStateSaver) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public void setDoneRequestor(DoneRequestor doneRequestor) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * Pool connections cannot be borrowed or released through a global context; none of the
     * declared pooling or interruption exceptions arise here, only UnsupportedOperationException.
     */
    public Connection getConnection(String poolName) throws RemoteObjectException, PoolExhaustedException,
        PoolClosedException, PoolingException, InterruptedException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    
    public Connection getConnection(PoolConfigurationDescriptor poolConfigurationDescriptor, boolean throwException) throws RemoteObjectException,
        PoolInvalidConfigurationException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public void releaseConnection(Connection connection) {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    /**
     * Every overload that reads or saves stored data throws, so the global context offers no data
     * persistence.
     */
    public Object readDataAsObject(String name, long id, int length) throws PluginException, InterruptedException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public byte[] readData(String name, long id, int length) throws PluginException, InterruptedException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public String saveData(String name, Object object, String type, String declaringClass, String method) throws PluginException, InterruptedException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
    
    public String saveData(String name, long id, byte[] data, int length, String type, String declaringClass, String method) throws PluginException, InterruptedException {
        throw new UnsupportedOperationException("Global Context " + getXID());
    }
}
