package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.ScriptDeployer;
import com.hp.ov.activator.deployment.ScriptDeployerConnectException;
import com.hp.ov.activator.deployment.ScriptDeployerException;
import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.RMConfiguration;
import com.hp.ov.activator.resmgr.kernel.ResMgrHandle;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.DoneRequestor;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.resmgr.par.TransactionStateSaver;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARComponent;
import com.hp.ov.activator.servicebuilder.model.PARFile;
import com.hp.ov.activator.servicebuilder.model.Project;
import com.hp.ov.activator.util.AttributeValue;
import com.hp.ov.activator.util.DatabaseMessageBean;
import com.hp.ov.activator.util.DatabaseMessagesDescriptor;
import com.hp.ov.activator.util.EncryptDecryptCore;
import com.hp.ov.activator.util.EncryptDecryptException;
import com.hp.ov.activator.util.WFDBSequenceException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

/**
 * Context handed to a PAR plug-in. It runs scripts and commands on hosts through a ScriptDeployer,
 * and stores and reads data in the DATABASE_MESSAGE table addressed by "db:<id>" urls. It also
 * hands out pooled connections and forwards state and done requests to the collaborators set
 * through its setters.
 */
public class PARContextImpl implements PARContext
{
	// Task state saver
	private AtomicTaskStateSaver atomicTaskStateSaver;
	
    // Transaction state saver
    private TransactionStateSaver transactionStateSaver;
    
    // Done requestor
	private DoneRequestor doneRequestor;
    
    // Plugin data uploader
    private DataUploader dataUploader;
    
    // transaction info
    private String xidStr;

    // job info
    private String jobId = "";
    
    // log
    private Logger log;

    // name
    private String pluginName = "";

    private final PAR par;
    private final PARClassLoader pcl;
    private final DeploymentAdapter da;
    private final ScriptDeployerFactory sdf;
    private final PoolManager poolManager;
    /**
     * Null when the context is built without an extraction folder.
     */
    private final File url;
    /**
     * Filled lazily by getHostName.
     */
    private String hostName = null;

    private AttributeValue[] av;
    private AttributeValue[] avEnv;
    
    // the service manager common data table
    private static final String TABLENAME = "DATABASE_MESSAGE"; 
    /**
     * Prefix of every data url this class returns or accepts.
     */
    private static final String DB_SYNTAX = "db:";

    /**
     * Creates a new instance of <code>PARContextImpl</code> with a external url.
     * 
     * @param log The log queue of the system.
     * @param da The DeploymentAdapter for the execution tier.
     * @param par The PAR definition.
     * @param url The URL of the local temporary folder where PAR contents have been extracted.
     * @param av The array of AttributeValues
     * @param sdf ScriptDeployerFactory Instance of the deployment factory.
     * @param pcl The PARClassLoader to be used.
     * @param poolManager The PoolManager used to get pooled connections.
     * @see PoolManager
     */
    PARContextImpl(Logger log, DeploymentAdapter da, PAR par, File url, AttributeValue[] av, ScriptDeployerFactory sdf, PARClassLoader pcl, PoolManager poolManager)
    {
        this.log = log;
        this.par = par;
        this.da = da;
        this.url = url;
        this.sdf = sdf;
        this.pcl = pcl;
        this.poolManager = poolManager;
        this.av = av;
        
        // An empty array is treated like null, so avEnv stays null and no environment is passed.
        // Each attribute becomes ACTIVATOR_ plus its upper-cased name with its value as given
        // (the deployer quotes it): attribute "operation" becomes ACTIVATOR_OPERATION.
        AttributeValue[] attrVal = av != null && av.length != 0 ? av : null;
        if (attrVal != null)
        {
        	avEnv = new AttributeValue[attrVal.length];
        	for (int i = 0; i < attrVal.length; i++)
        	{
        		avEnv[i] = new AttributeValue("ACTIVATOR_" + attrVal[i].attribute.toUpperCase(), attrVal[i].value);
        	}
        }
    }

    /**
     * Creates a new instance of <code>PARContextImpl</code> with a local url.
     * 
     * @param log The log queue of the system.
     * @param da The DeploymentAdapter for the execution tier.
     * @param par The PAR definition.
     * @param av The array of AttributeValues
     * @param sdf ScriptDeployerFactory Instance of the deployment factory.
     * @param pcl The PARClassLoader to be used.
     * @param poolManager The PoolManager used to get pooled connections.
     * @see PoolManager
     */
    PARContextImpl(Logger log, DeploymentAdapter da, PAR par, AttributeValue[] av, ScriptDeployerFactory sdf, PARClassLoader pcl, PoolManager poolManager)
    {
        this.log = log;
        this.par = par;
        this.da = da;
        this.sdf = sdf;
        this.pcl = pcl;
        this.url = null;
        this.poolManager = poolManager;
        this.av = av;
        
        // Same environment mapping as the other constructor: an empty or null array leaves avEnv
        // null.
        AttributeValue[] attrVal = av != null && av.length != 0 ? av : null;
        if (attrVal != null)
        {
        	avEnv = new AttributeValue[attrVal.length];
        	for (int i = 0; i < attrVal.length; i++)
        	{
        		avEnv[i] = new AttributeValue("ACTIVATOR_" + attrVal[i].attribute.toUpperCase(), attrVal[i].value);
        	}
        }
    }

    public void logWarning(String msg)
    {
        // Before setXID is called, xidStr is null and the prefix reads, for example, "Job Id: 7.
        // null".
        String fullMsg = "Job Id: " + jobId + ". " + xidStr;
        // The first enqueue argument sets the level: 1 for warning here, 0 for error, 2 for info,
        // 3 for debug and 4 for debug2. The PAR full name is the log source.
        log.enqueue(1, 1, getName(), -1, fullMsg, msg);
    }

    public void logInfo(String msg)
    {
        String fullMsg = "Job Id: " + jobId + ". " + xidStr;
        log.enqueue(2, 1, getName(), -1, fullMsg, msg);
    }

    public void logError(String msg)
    {
        String fullMsg = "Job Id: " + jobId + ". " + xidStr;
        log.enqueue(0, 1, getName(), -1, fullMsg, msg);
    }

    public void logDebug(String msg)
    {
        String fullMsg = "Job Id: " + jobId + ". " + xidStr;
        log.enqueue(3, 1, getName(), -1, fullMsg, msg);
    }

    public void logDebug2(String msg)
    {
        String fullMsg = "Job Id: " + jobId + ". " + xidStr;
        log.enqueue(4, 1, getName(), -1, fullMsg, msg);
    }

    /**
     * Executes a script on the specified machine using the parameters specified by args.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.tcl", server, new String[] {"-d", System.getProperty("user.dir")});
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.bat", server2, new String[] {"/d", System.getProperty("user.dir")});
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * <p>
     * The scripts must be included in the <code>scripts</code> section of the PAR.
     * If the scripts are not found there, the <code>preprov</code> section is checked. If found,
     * the deployment is not performed and the script is executed "in place".
     *
     *
     * @param name the name of the script to be executed. It must be included
     *        in the PAR as a main script, and therefore must be included in the deployment descriptor.
     * @param machine the InetAddress of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the script name or the machine is null
     * @throws PluginException if the script is not included in any of the PAR sections, or in case
     *         of any exception while deploying or building the URL to be passed to the deployment adapter.
     */
    public ExecutionDescriptor executeScript(String name, InetAddress machine, String[] args)
        throws PluginException
    {
        return executeScript(name, machine, args, false);
    }

     /**
     * Executes a script on the specified machine using the parameters specified by args.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.tcl", "10.10.0.1", new String[] {"-d", System.getProperty("user.dir")});
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.bat", "10.10.0.2", new String[] {"/d", System.getProperty("user.dir")});
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * <p>
     * The scripts must be included in the <code>scripts</code> section of the PAR.
     * If the scripts are not found there, the <code>preprov</code> section is checked. If found,
     * the deployment is not performed and the script is executed "in place".
     *
     *
     * @param name the name of the script to be executed. It must be included
     *        in the PAR as a main script, and therefore must be included in the deployment descriptor.
     * @param machine the name/IP of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the script name is null
     * @throws PluginException if the script is not included in any of the PAR sections, or in case
     *         of any exception while deploying or building the URL to be passed to the deployment adapter.
     */
    public ExecutionDescriptor executeScript(String name, String machine, String[] args)
        throws PluginException
    {
    	InetAddress host;
    	try 
    	{
    		// InetAddress.getByName(null) resolves to the loopback address, so a null machine name
    		// runs on the local host instead of raising IllegalArgumentException.
    		host = InetAddress.getByName(machine);
    	} 
    	catch (UnknownHostException e)
    	{
    		// An unresolvable host is reported in the returned descriptor with codes 1 and 1, not
    		// thrown.
    		String errorMsg = MessageFormat.format(MsgHandler.getString("27", "Unable to locate machine: {0}, received UnknownHostException: {1}"),
	                    machine, e);
    		ExecutionDescriptor exd = new ExecutionDescriptor(
	                    1, 1, null, null, errorMsg);
	        return exd;
    	}
        return executeScript(name, host, args, false);
    }

    /**
     * Executes a script on the specified machine using the parameters specified by args.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.tcl", "10.10.0.1", new String[] {"-d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.bat", "10.10.0.2", new String[] {"/d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * <p>
     * The scripts must be included in the <code>scripts</code> section of the PAR.
     * If the scripts are not found there, the <code>preprov</code> section is checked. If found,
     * the deployment is not performed and the script is executed "in place".
     *
     *
     * @param name the name of the script to be executed. It must be included
     *        in the PAR as a main script, and therefore must be included in the deployment descriptor.
     * @param machine the name/IP of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @param useEnv whether the script will use environment variables or not.
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the script name is null
     * @throws PluginException if the script is not included in any of the PAR sections, or in case
     *         of any exception while deploying or building the URL to be passed to the deployment adapter.
     */
    public ExecutionDescriptor executeScript(String name, String machine, String[] args, boolean useEnv)
        throws PluginException
    {
    	InetAddress host;
    	try 
    	{
    		host = InetAddress.getByName(machine);
    	} 
    	catch (UnknownHostException e)
    	{
    		String errorMsg = MessageFormat.format(MsgHandler.getString("27", "Unable to locate machine: {0}, received UnknownHostException: {1}"),
	                    machine, e);
    		ExecutionDescriptor exd = new ExecutionDescriptor(
	                    1, 1, null, null, errorMsg);
	        return exd;
    	}
        return executeScript(name, host, args, useEnv);
    }

    /**
     * Executes a script on the specified machine using the parameters specified by args. In addition,
     * it allows to use the installation attributes specified for the current service (as shell
     * environment variables) in the script.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.tcl", server, new String[] {"-d", System.getProperty("user.dir")});
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeScript("mount.bat", server2, new String[] {"/d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * <p>
     * <b>IMPORTANT</b>: The service attributes are accessed in the script using the ACTIVATOR_
     * prefix, all in uppercase. For example, if one variable named OPERATION is defined as
     * installation attribute for the current service type, it is available as ACTIVATOR_OPERATION.
     * <p>
     * The scripts must be included in the <code>scripts</code> section of the PAR.
     * If the scripts are not found there, the <code>preprov</code> section is checked. If found,
     * the deployment is not performed and the script is executed "in place".
     *
     *
     * @param name the name of the script to be executed. It must be included
     *        in the PAR as a main script, and therefore must be included in the deployment descriptor.
     * @param machine the InetAddress of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @param useEnv whether the script will use environment variables or not.
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the script name or the machine is null
     * @throws PluginException if the script is not included in any of the PAR sections, or in case
     *         of any exception while deploying or building the URL to be passed to the deployment adapter.
     */
    public ExecutionDescriptor executeScript(String name, InetAddress machine, String[] args, boolean useEnv)
        throws PluginException
    {
        if (name == null)
            throw new IllegalArgumentException(MsgHandler.getString("28", "The script cannot be null"));

        if (machine == null)
            throw new IllegalArgumentException(MsgHandler.getString("29", "The machine cannot be null"));

        String errorMsg;
		URL remoteUrl = null;
        try
        {
            // Deploy the contents of the PAR if needed
            remoteUrl = da.deployScriptsForAS(machine, url, par, useEnv ? av : null);
            // A null deployment url is reported in the returned descriptor with codes 1 and 2.
            if (remoteUrl == null)
            {
                ExecutionDescriptor exd = new ExecutionDescriptor(
                    1, 2, "", MsgHandler.getString("30", "Error occurred copying files to target"), MsgHandler.getString("31", "PARContextImpl output"));
                    return exd;
                }
            }
            catch (ScriptDeployerConnectException e) 
            {
                // Error when connecting to machine/port
            	ExecutionDescriptor exd = new ExecutionDescriptor(
	                    1, 1, null, e.getCause().getMessage(), MsgHandler.getString("161", "ScriptDeployer output: Error while connecting!"));
                return exd;
            }
            catch (Exception e)
            {
	        	errorMsg = MessageFormat.format(MsgHandler.getString("32", "Unexpected error during script deployment: {0}"),
	                    e);
	            throw new PluginException(errorMsg);
            }

        PARComponent parComp = par.getPARScripts();
        PARFile parFile = null;
        URL scriptUrl = null;
        URL interpUrl = null;
        int i;
        // When no name matches, i ends equal to the size. On a match, parFile holds the matched
        // entry.
        for (i = 0; i < parComp.getSize(); i++)
        {
            parFile = (PARFile) parComp.get(i);
            if (parFile.getName().equals(name))
                break;
        }

        if (i == parComp.getSize())
        {
            // this file is not in the scripts section, check the preprov section
            parComp = par.getPARPreprov();
            // Only executable pre-provisioned files can be run, so a matching but non-executable
            // file counts as not found.
            for (i = 0; i < parComp.getSize(); i++)
            {
                parFile = (PARFile) parComp.get(i);
                if (parFile.isExecutable() && parFile.getName().equals(name))
                    break;
            }
            if (i == parComp.getSize())
            {
                errorMsg = MessageFormat.format(MsgHandler.getString("33", "{0} is not a valid name neither in the scripts nor in the pre-provisioning section. Check your deployment descriptor."),
                    name);
                throw new PluginException(errorMsg);
            }
            else
            {
                // Pre-provisioned files are executed in place, from their destination path
                try
                {
                    // The file is run from its destination path, without deployment, where
                    // _executePreprov runs it. A bad path leaves scriptUrl null and it is still
                    // passed to the deployer.
                    scriptUrl = DeploymentAdapter._preprovURL(remoteUrl, parFile);
                }
                catch (Exception e)
                {
                    // ignored, the script URL stays null
                }
            }
        }
        else
        {
            // The script lies in the scripts folder of the deployed PAR
            try
            {
                // Built as <remoteUrl>/<Project.SCRIPTS>/<path of the file inside the PAR>.
                scriptUrl = new URL(remoteUrl + "/" + Project.SCRIPTS + "/" + parFile.getInPARFile());
            }
            catch (Exception e)
            {
            	errorMsg = MessageFormat.format(MsgHandler.getString("34", "Unexpected error building URL: {0}"),
	                    e);
	            throw new PluginException(errorMsg);
            }
        }

        interpUrl = null;
        try
        {
            // With an interpreter, the interpreter form of executeScript is used and the script is
            // passed to it. Without one, the script is run directly.
            if (parFile.getInterpreter() != null)
                interpUrl = new URL("file:" + parFile.getInterpreter());
        }
        catch (MalformedURLException e)
        {
            throw new PluginException("Malformed URL Exception " + e);
        }
        ScriptDeployer sd;
		try
		{
			sd = sdf.getScriptDeployer(machine);
		}
		catch (ScriptDeployerConnectException e)
		{
			// Error when connecting to machine/port
	        return new ExecutionDescriptor(
	                1, 1, null, e.getCause().getMessage(), MsgHandler.getString("161", "ScriptDeployer output: Error while connecting!"));
		} 
		catch (ScriptDeployerException e)
		{
			errorMsg = MessageFormat.format(MsgHandler.getString("35", "Unexpected error during script execution: {0}"), e);
			throw new PluginException(errorMsg);
		}
        if (interpUrl == null)
        {
        	// The ACTIVATOR_ environment is sent only when useEnv is set.
        	return sd.executeScript(scriptUrl, useEnv ? avEnv : null, args);
        }
        else
        {
        	return sd.executeScript(interpUrl, scriptUrl, useEnv ? avEnv : null, args);
        }
    }

    /**
     * Executes a command on the specified machine using the parameters specified by args. In addition,
     * it allows to use the installation attributes specified for the current service (as shell
     * environment variables) in the script.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeCommand("C:/usr/bin/perl", "10.10.0.1", new String[] {"-d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeCommand("C:/windows/system32/ping", "10.10.0.2", new String[] {"/d", System.getProperty("user.dir")});
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified command path will be used in the remote host, without being deployed by the tool.
     *
     *
     * @param commandPath the PATH of the command to be executed in the remote host.
     * @param machine the IP of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @param useEnv Whether you want to use the service attributes as environment variables or not
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the commandPath is null
     * @throws PluginException in case of any exception while executing the command.
     */
    public ExecutionDescriptor executeCommand(String commandPath, String machine, String[] args, boolean useEnv)
        throws PluginException
        {
            InetAddress host;
    	try 
    	{
    		host = InetAddress.getByName(machine);
    	} 
    	catch (UnknownHostException e)
    	{
    		String errorMsg = MessageFormat.format(MsgHandler.getString("27", "Unable to locate machine: {0}, received UnknownHostException: {1}"),
	                    machine, e);
    		ExecutionDescriptor exd = new ExecutionDescriptor(
	                    1, 1, null, null, errorMsg);
	        return exd;
    	}
        return executeCommand(commandPath, host, args, useEnv);
        }

    /**
     * Executes a command on the specified machine using the parameters specified by args. In addition,
     * it allows to use the installation attributes specified for the current service (as shell
     * environment variables) in the script.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeCommand("C:/usr/bin/perl", server, new String[] {"-d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeCommand("C:/windows/system32/ping", server2, new String[] {"/d", System.getProperty("user.dir")});
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified command path will be used in the remote host, without being deployed by the tool.
     *
     *
     * @param commandPath the PATH of the command to be executed in the remote host.
     * @param machine the InetAddress of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @param useEnv Whether you want to use the service attributes as environment variables or not
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the commandPath is null; if the machine is null
     * @throws PluginException in case of any exception .
     */
    public ExecutionDescriptor executeCommand(String commandPath, InetAddress machine, String[] args, boolean useEnv)
        throws PluginException
    {
        String errorMsg;
        if (commandPath == null)
            throw new IllegalArgumentException(MsgHandler.getString("28", "The script cannot be null"));

        if (machine == null)
            throw new IllegalArgumentException(MsgHandler.getString("29", "The machine cannot be null"));
        
        ScriptDeployer sd;
		try
		{
			sd = sdf.getScriptDeployer(machine);
		    // A null interpreter url selects the form with no separate script. The command path is
		    // used on the remote host as given, prefixed with "file:".
		    return sd.executeCommand(null, new URL("file:" + commandPath), useEnv ? avEnv : null, args);
		} 
		catch (ScriptDeployerConnectException e)
		{
			// Error when connecting to machine/port
	        return new ExecutionDescriptor(
	                1, 1, null, e.getCause().getMessage(), MsgHandler.getString("161", "ScriptDeployer output: Error while connecting!"));
		} 
		catch (Exception e)
		{
			errorMsg = MessageFormat.format(MsgHandler.getString("35", "Unexpected error during script execution: {0}"), e);
			throw new PluginException(errorMsg);
        }
	}

    /**
     * Executes a command on the specified machine using the parameters specified by args. In addition,
     * it allows to use the installation attributes specified for the current service (as shell
     * environment variables) in the script.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeCommand("C:/usr/bin/perl", "C:/projects/perl1/conf.pl", "10.10.0.1", new String[] {"-d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeCommand("/usr/bin/perl", "C:/projects/perl2/conf.pl", server2, new String[] {"/d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified command path will be used in the remote host.
     *
     *
     * @param commandPath the PATH of the command to be executed in the remote host.
     * @param scriptPath the PATH of the script to be executed by the command.
     * @param machine the IP of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @param useEnv Whether you want to use the service attributes as environment variables or not
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the scriptPath is null
     * @throws PluginException in case of any exception while executing the command.
     */
    public ExecutionDescriptor executeCommand(String commandPath, String scriptPath, String machine, String[] args, boolean useEnv)
        throws PluginException
    {
        InetAddress host;
		try 
		{
		    host = InetAddress.getByName(machine);
		} 
		catch (UnknownHostException e)
		{
		    String errorMsg = MessageFormat.format(MsgHandler.getString("27", "Unable to locate machine: {0}, received UnknownHostException: {1}"),
	                    machine, e);
		    ExecutionDescriptor exd = new ExecutionDescriptor(
	                    1, 1, null, null, errorMsg);
	        return exd;
		}
        return executeCommand(commandPath, scriptPath, host, args, useEnv);
    }


    /**
     * Executes a command on the specified machine using the parameters specified by args. In addition,
     * it allows to use the installation attributes specified for the current service (as shell
     * environment variables) in the script.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.executeCommand("C:/usr/bin/perl", "C:/projects/perl1/conf.pl", server, new String[] {"-d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     *
     * ExecutionDescriptor ex = parContext.executeCommand("/usr/bin/perl", "C:/projects/perl2/conf.pl", server2, new String[] {"/d", System.getProperty("user.dir")}, true);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified command path will be used in the remote host.
     *
     *
     * @param commandPath the PATH of the command to be executed in the remote host.
     * @param scriptPath the PATH of the script to be executed by the command.
     * @param machine the InetAddress of the machine on which you want the script to be executed
     * @param args the argument list to be passed to the script.
     * @param useEnv Whether you want to use the service attributes as environment variables or not
     * @return the ExecutionDescriptor with information regarding the script execution.
     * @throws IllegalArgumentException if the scriptPath is null; if machine is null
     * @throws PluginException in case of any exception while executing the command.
     */
    public ExecutionDescriptor executeCommand(String commandPath, String scriptPath, InetAddress machine, String[] args, boolean useEnv)
        throws PluginException
    {
        String errorMsg;
        if (scriptPath == null)
            throw new IllegalArgumentException(MsgHandler.getString("28", "The script cannot be null"));

        if (machine == null)
            throw new IllegalArgumentException(MsgHandler.getString("29", "The machine cannot be null"));
        
        ScriptDeployer sd;
		try
		{
			sd = sdf.getScriptDeployer(machine);
		    // Both paths are used on the remote host as given: the command runs the script, which
		    // comes before args. Only scriptPath and machine are checked for null.
		    String[] scriptAndArgs = new String[args == null ? 1 : args.length + 1];
		    scriptAndArgs[0] = scriptPath;
		    if (args != null) System.arraycopy(args, 0, scriptAndArgs, 1, args.length);
		    return sd.executeCommand(null, new URL("file:" + commandPath), useEnv ? avEnv : null, scriptAndArgs);
		} 
		catch (ScriptDeployerConnectException e)
		{
			// Error when connecting to machine/port
	        return new ExecutionDescriptor(
	                1, 1, null, e.getCause().getMessage(), MsgHandler.getString("161", "ScriptDeployer output: Error while connecting!"));
		}
		catch (Exception e)
		{
			errorMsg = MessageFormat.format(MsgHandler.getString("35", "Unexpected error during script execution: {0}"), e);
			throw new PluginException(errorMsg);
        }
	}

    /**
     * Returns the PAR name extracted from the namespace element of the deployment descriptor
     * along with the name element.
     * @return the full name of the PAR.
     */
    public String getName()
    {
        // Example: namespace "a.b" and name "c" give "a.b.c".
        return par.getNameSpace() + "." + par.getName();
    }

    /**
     * Copies the specified source to the specified destination on the given machine.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.copyToDest(source, machine, dest);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified dest file is absolute
     *
     *
     * @param source the source File to be copied to the device
     * @param machine the name/IP of the host on which you do the copy
     * @param dest the destination file
     * @return the ExecutionDescriptor with information regarding the copy.
     */
    public ExecutionDescriptor copyToDest(File source, String machine, File dest)
    {
    	InetAddress host;
    	try 
    	{
    		host = InetAddress.getByName(machine);
    	} 
    	catch (UnknownHostException e)
    	{
    		String errorMsg = MessageFormat.format(MsgHandler.getString("27", "Unable to locate machine: {0}, received UnknownHostException: {1}"),
	                    machine, e);
    		ExecutionDescriptor exd = new ExecutionDescriptor(
	                    1, 1, null, null, errorMsg);
	        return exd;
    	}
    	return copyToDest(source, host, dest);
    }

    /**
     * Copies the specified source to the specified destination on the given machine.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.copyToDest(source, machine, dest);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified dest file is absolute
     *
     *
     * @param source the source File to be copied to the device
     * @param machine the InetAddress of the host on which you do the copy
     * @param dest the destination file
     * @return the ExecutionDescriptor with information regarding the copy.
     */
    public ExecutionDescriptor copyToDest(File source, InetAddress machine, File dest)
    {
        try
        {
        	ScriptDeployer sd;
        	
        		sd = sdf.getScriptDeployer(machine);
        		// The File path text is prefixed with "file:" for both ends of the copy.
        		return sd.copy(new URL("file:" + source), new URL("file:" + dest));
        }
        catch (ScriptDeployerConnectException e)
		{
			// Error when connecting to machine/port
	        return new ExecutionDescriptor(
	                1, 1, null, e.getCause().getMessage(), MsgHandler.getString("161", "ScriptDeployer output: Error while connecting!"));
		}
        catch (Exception e)
        {
            // Copy failures are always returned as a descriptor with codes 1 and 1, never thrown.
            String errorMsg = MessageFormat.format(MsgHandler.getString("36", "Error copying {0} to {1}: {2}"), source, dest, e);
            ExecutionDescriptor exd = new ExecutionDescriptor(1, 1, null, null, errorMsg);
            return exd;
        }
    }

    /**
     * Copies the specified file from the given machine to the specified destination.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.copyFromDest(source, machine, dest);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified dest file is absolute
     *
     *
     * @param source the source File to be copied from the device
     * @param machine the name/IP of the host on which you do the copy
     * @param dest the destination file
     * @return the ExecutionDescriptor with information regarding the copy.
     */
    public ExecutionDescriptor copyFromDest(File source, String machine, File dest)
    {
    	InetAddress host;
    	try 
    	{
    		host = InetAddress.getByName(machine);
    	} 
    	catch (UnknownHostException e)
    	{
    		String errorMsg = MessageFormat.format(MsgHandler.getString("27", "Unable to locate machine: {0}, received UnknownHostException: {1}"),
	                    machine, e);
    		ExecutionDescriptor exd = new ExecutionDescriptor(
	                    1, 1, null, null, errorMsg);
	        return exd;
    	}
        return copyFromDest(source, host, dest);
    }

    /**
     * Copies the specified file from the given machine to the specified destination.
     * <pre>
     * Examples of use, from a PAR perspective:
     *
     * ExecutionDescriptor ex = parContext.copyFromDest(source, machine, dest);
     * System.out.println("Exit code : "+ex.getExitCode());
     * </pre>
     * The specified dest file is absolute
     *
     *
     * @param source the source File to be copied from the device
     * @param machine the InetAddress of the host on which you do the copy
     * @param dest the destination file
     * @return the ExecutionDescriptor with information regarding the copy.
     */
    public ExecutionDescriptor copyFromDest(File source, InetAddress machine, File dest)
    {
        try
        {
            return sdf.getScriptDeployer(machine).copyFromTarget(new URL("file:" + source), new URL("file:" + dest));
        }
        catch (ScriptDeployerConnectException e)
		{
			// Error when connecting to machine/port
	        return new ExecutionDescriptor(
	                1, 1, null, e.getCause().getMessage(), MsgHandler.getString("161", "ScriptDeployer output: Error while connecting!"));
		}
        catch (Exception e)
        {
            String errorMsg = MessageFormat.format(MsgHandler.getString("36", "Error copying {0} to {1}: {2}"), source, dest, e);
            ExecutionDescriptor exd = new ExecutionDescriptor(1, 1, null, null, errorMsg);
            return exd;
        }
    }

    /**
     * Returns the PAR version extracted from the version element of the
     * deployment descriptor
     * 
     * @return the PAR version in the format <major>.<minor>.<revision>
     */
    public String getVersion()
    {
        // Example: major 1, minor 2 and revision 3 give "1.2.3".
        return par.getMajor() + "." + par.getMinor() + "." + par.getRevision();
    }

    /**
     * Returns the array of AttributeValue that are sent to the PAR.
     * 
     * @return the AttributeValue[] array with each of the key/value pairs provided when sending
     *         the PAR to the activator.
     */
    AttributeValue[] getAttributes()
    {
        return this.av;
    }

    /**
     * Sets the transaction string. This string has the following format:
     * <pre>job id:XID logical id:xid value:branch qualifier</pre>
     */
    public void setXID(String xidStr)
    {
        this.xidStr = xidStr;
    }

    /**
     * Sets the job id.
     * 
     * @param jobId The job id to set.
     */
    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    /**
     * Sets the log queue to use.
     * 
     * @param log The log queue to be used.
     */
    public void setLog(Logger log)
    {
        this.log = log;
    }

    /**
     * Sets the name of the PAR plug-in.
     * 
     * @param pluginName The name to be used to identify the PAR plug-in.
     */
    public void setPluginName(String pluginName)
    {
        this.pluginName = pluginName;
    }

    /** {@inheritDoc} */
    public byte[] getResource(String resourceName)
        throws PluginException
    {
        return pcl.getPARResource(resourceName); 
    }

    /** {@inheritDoc} */
    public String getResourceAsString(String resourceName)
        throws PluginException
    {
        // The bytes are decoded with the platform default charset.
        return new String(pcl.getPARResource(resourceName)); 
    }

    /**
     * This method gets the transaction identifier specified in the format : job id:XID logical id:xid value:branch qualifier
     * @return trx identifier, null if the plugin is non transactional.
     */
    public String getXID()
    {
        return xidStr;
    }

    /**
     * This method gets the job identifier 
     * @return job identifier, empty if it was not set.
     */
    public String getJobId()
    {
        return jobId;
    }

    /**
     * This method gets the plugin name 
     * @return plugin name, empty if it was not set.
     */
    public String getPluginName()
    {
        return pluginName;
    }

    /** {@inheritDoc} */
    public Object saveAtomicTaskState(Object key, Object value, int type)
    {
    	// The four collaborators are null until their setters are called, and these delegating
    	// methods need them set.
    	return atomicTaskStateSaver.saveAtomicTaskState(key, value, type);
    }
    
    /** {@inheritDoc} */
    public Object getAtomicTaskState(Object key, int type)
    {
    	return atomicTaskStateSaver.getAtomicTaskState(key, type);
    }
    
    /** {@inheritDoc} */
    public boolean atomicTaskStateContainsKey(Object key, int type)
    {
    	return atomicTaskStateSaver.atomicTaskStateContainsKey(key, type);
    }
    
    /** {@inheritDoc} */
    public void setDoneRequested()
    {
    	doneRequestor.setDoneRequested();
    }
    
    /** {@inheritDoc} */
    public Object saveTransactionState(Object key, Object value, int type)
    {
    	return transactionStateSaver.saveTransactionState(key, value, type);
    }
    
    /** {@inheritDoc} */
    public Object getTransactionState(Object key, int type)
    {
    	return transactionStateSaver.getTransactionState(key, type);
    }
    
    /** {@inheritDoc} */
    public boolean transactionStateContainsKey(Object key, int type)
    {
    	return transactionStateSaver.transactionStateContainsKey(key, type);
    }
    
    /** {@inheritDoc} */
    public void uploadData(Serializable reqID, Serializable data)
    {
    	dataUploader.uploadData(reqID, data);
    }
    
    /**
	 * Sets the <code>DataUploader</code> instance 
	 * that this <code>PARContextImpl</code> instance
	 * has to deal with.
	 *
	 * @param dataUploader the <code>DataUploader</code> instance 
	 * that this <code>PARContextImpl</code> instance has to deal with
	 */
	public void setDataUploader(DataUploader dataUploader)
	{
		this.dataUploader = dataUploader;
	}
    
    /**
     * Sets the <code>AtomicTaskStateSaver</code> instance 
     * that this <code>PARContextImpl</code> instance
     * has to deal with.
     *
     * @param atomicTaskStateSaver the <code>AtomicTaskStateSaver</code> instance 
     * that this <code>PARContextImpl</code> instance has to deal with
     */
    public void setAtomicTaskStateSaver(AtomicTaskStateSaver atomicTaskStateSaver)
    {
    	this.atomicTaskStateSaver = atomicTaskStateSaver;
    }
    
    /**
     * Sets the <code>TransactionStateSaver</code> instance
     * that this <code>PARContextImpl</code> instance
     * has to deal with.
     * 
     * @param transactionStateSaver the <code>TransactionStateSaver</code> instance
     * that this <code>PARContextImpl</code> instance has to
     * deal with
     */
    public void setTransactionStateSaver(TransactionStateSaver transactionStateSaver)
    {
    	this.transactionStateSaver = transactionStateSaver;
    }
    
    /**
     * Sets the <code>DoneRequestor</code> instance that
     * this <code>PARContextImpl</code> instance has to deal with.
     * 
     * @param doneRequestor the <code>DoneRequestor</code> instance that
     * has to deal with.
     */
    public void setDoneRequestor(DoneRequestor doneRequestor)
    {
    	this.doneRequestor = doneRequestor;
    }

    /** {@inheritDoc} */
    public String saveData(String msgUrl, Object msgData, String uploadName, String msgDescr, String dataContentType) throws PluginException, InterruptedException
    {
    	// msgKind is passed in the msgID position of storeData, so this overload always stores
    	// with message id 0 and lets the write assign the returned id.
    	int msgKind = 0x0;
    	int msgSequence = 0x00;
    	boolean done = false;
    	long msgID = 0;
    	long existingMsgId = 0;

        while (!done)
        {
            Connection conn = null;
            try 
            {
				// The pause waits on a private object nobody else can notify, so it always runs
				// the full interval. An interrupt during it is swallowed and the attempt goes
				// ahead.
				if (RMConfiguration.getPluginSaveDataSleepInterval() > 0)
				{
					// Print out a message saying we're going to sleep for a while
					logInfo(MessageFormat.format(MsgHandler.getString("162", "Attempting to save data from plugin {0} in the database, for job# {1} in the cluster node {2}"), par.getName(), jobId, getHostName()));
					// now sleep
					Object obj = new Object();
					try 
					{
						synchronized(obj)
						{
							obj.wait(RMConfiguration.getPluginSaveDataSleepInterval());
						}
					} 
					catch (InterruptedException ie) 
					{
						// the pause ends early; the interrupt stays for the caller
						Thread.currentThread().interrupt();
					} 
				} // end if

				// first parse the URL
				//The database URL format is "db:[msg_id]"
				if (msgUrl != null && msgUrl.length() > 0)
				{
				    
					// Any non-empty url must carry the prefix. An empty or null url means a new
					// record.
					if (!msgUrl.startsWith(DB_SYNTAX))
					{  
						// the URL is malformed
						throw new PluginException(MessageFormat.format(MsgHandler.getString("163", "Error storing the data for plugin {0} : incorrect message url {1}"), par.getName(), msgUrl));
					} 

					// isolating existing msg_id from the url	
					String msgIdStr = msgUrl.substring(msgUrl.indexOf(":") + 1);
					// The id is everything after the first colon, which is the one in the prefix:
					// "db:42" gives 42. "db:" alone or "db:x" throws NumberFormatException,
					// reported as a bad message url.
					existingMsgId = (Long.valueOf(msgIdStr)).longValue();

				} // end if

				// retrieve the connection
				conn = DBUtils.getSystemDBConnection(false);
				// store data in database
				msgID = storeData(conn, existingMsgId, msgKind, msgData, msgSequence, msgDescr, dataContentType);
				// now commit
				conn.commit();

				// everything went well
				done = true;
			}
			catch (RMConnectivityException e) 
			{
				// If the thread is registered as waiting, the call is abandoned with
				// InterruptedException. Otherwise done stays false and the whole attempt repeats,
				// including the pause and the url parse.
				if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					throw new InterruptedException();
			}
			catch (NumberFormatException nfe)
			{
				// problem with the URL - most probably can not transform
				// the url into an existing msg_id
				throw new PluginException(MessageFormat.format(MsgHandler.getString("164", "Error storing the data for plugin {0} : received NumberFormatException , incorrect message url {1}: {2}"), par.getName(), msgUrl, nfe));
			}
			catch (SQLException se) 
			{
				if (DBUtils.isDBConnectionFailure(se)) 
				{
					// The broken connection is released here and conn cleared, so the finally
					// block does not release it a second time.
					DBUtils.releaseSystemDBConnection(conn);
					conn = null;
					if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					{
						throw new InterruptedException();
					} 
					// Retries the attempt after a connection failure. The finally block still runs
					// first, with conn already null.
					continue;
				}
				else
				{
					throw new PluginException(MessageFormat.format(MsgHandler.getString("165", "Unexpected error storing the data for plugin {0} : received SQLException : {1}"), par.getName(), se));
				}
			}
			finally
			{
				if (conn != null)
				{
					DBUtils.releaseSystemDBConnection(conn);
				}
			}
        }
		// only newly created messages are uploaded
		if (existingMsgId == 0)
		{
			String name = par.getName();
	    	// The upload is named by uploadName, else msgDescr, else the PAR name. Only an empty
	    	// string falls through to the next choice.
	    	if (!"".equalsIgnoreCase(uploadName))
	    		name = uploadName;
	    	else if (!"".equalsIgnoreCase(msgDescr))
	    		name = msgDescr;
			
			uploadData(name, DB_SYNTAX + msgID);
		}

    	logInfo(MessageFormat.format(MsgHandler.getString("166", "Successfully saved data from plugin {0} in the database, for job# {1}, with message id# {2} in the cluster node {3}"), par.getName(), jobId, msgID, getHostName()));
		// The returned url has the form read by readData and readDataAsObject, e.g. "db:42".
		return DB_SYNTAX + msgID;
    }

    /** {@inheritDoc} */
    public String saveData(String msgUrl, long msgID, byte[] msgData, int msgSequence, String uploadName, String msgDescr, String dataContentType) throws PluginException, InterruptedException
    {
    	boolean done = false;
    	long existingMsgId = 0;

        while (!done)
        {
            Connection conn = null;
            try 
            {
				if (RMConfiguration.getPluginSaveDataSleepInterval() > 0)
				{
					// Print out a message saying we're going to sleep for a while
					logInfo(MessageFormat.format(MsgHandler.getString("162", "Attempting to save data from plugin {0} in the database, for job# {1} in the cluster node {2}"), par.getName(), jobId, getHostName()));
					// now sleep
					Object obj = new Object();
					try 
					{
						synchronized(obj)
						{
							obj.wait(RMConfiguration.getPluginSaveDataSleepInterval());
						}
					} 
					catch (InterruptedException ie) 
					{
						// the pause ends early; the interrupt stays for the caller
						Thread.currentThread().interrupt();
					} 
				} // end if

				// first parse the URL
				//The database URL format is "db:[msg_id]"
				if (msgUrl != null && msgUrl.length() > 0)
				{
					if (!msgUrl.startsWith(DB_SYNTAX))
					{  
						// the URL is malformed
						throw new PluginException(MessageFormat.format(MsgHandler.getString("163", "Error storing the data for plugin {0} : incorrect message url {1}"), par.getName(), msgUrl));
					} 

					// isolating existing msg_id from the url	
					String msgIdStr = msgUrl.substring(msgUrl.indexOf(":") + 1);
					existingMsgId = (Long.valueOf(msgIdStr)).longValue();

				} // end if

				// retrieve the connection
				conn = DBUtils.getSystemDBConnection(false);
				// store data in database
				msgID = storeData(conn, existingMsgId, msgID, msgData, 
						msgSequence, msgDescr, dataContentType);
				// now commit
				conn.commit();

				// everything went well
				done = true;
			}
			catch (RMConnectivityException e) 
			{
				if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					throw new InterruptedException();
			}
			catch (NumberFormatException nfe)
			{
				// problem with the URL - most probably can not transform
				// the url into an existing msg_id
				throw new PluginException(MessageFormat.format(MsgHandler.getString("164", "Error storing the data for plugin {0} : received NumberFormatException , incorrect message url {1}: {2}"), par.getName(), msgUrl, nfe));
			}
			catch (SQLException se) 
			{
				if (DBUtils.isDBConnectionFailure(se)) 
				{
					DBUtils.releaseSystemDBConnection(conn);
					conn = null;
					if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					{
						throw new InterruptedException();
					} 
					continue;
				}
				else
				{
					throw new PluginException(MessageFormat.format(MsgHandler.getString("165", "Unexpected error storing the data for plugin {0} : received SQLException : {1}"), par.getName(), se));
				}
			}
			finally
			{
				if (conn != null)
				{
					DBUtils.releaseSystemDBConnection(conn);
				}
			}
        }
		// only newly created messages are uploaded
		if (existingMsgId == 0)
		{
			String name = par.getName();
	    	if (!"".equalsIgnoreCase(uploadName))
	    		name = uploadName;
	    	else if (!"".equalsIgnoreCase(msgDescr))
	    		name = msgDescr;
			uploadData(name, DB_SYNTAX + msgID);
		}

    	logInfo(MessageFormat.format(MsgHandler.getString("166", "Successfully saved data from plugin {0} in the database, for job# {1}, with message id# {2} in the cluster node {3}"), par.getName(), jobId, msgID, getHostName()));
		return DB_SYNTAX + msgID;
    }

	/**
	 * Writes one record and returns the message id assigned by the write. existingMsgId 0 means a
	 * new record.
	 */
	private long storeData(Connection conn, long existingMsgId, long msgID, Object msgData, int msgSequence, String msgDescr, String dataContentType) throws SQLException, PluginException
    {
		long msgIdRetValue = 0;

		long jobIdLong;
		
		try
		{
			// A job id that is not a number, including the empty default, is stored as -1.
			jobIdLong = (Long.valueOf(jobId)).longValue();
		}
		catch (NumberFormatException nfe)
		{
			jobIdLong = -1;
		}

		// A sequence or I/O failure becomes a PluginException carrying only its message. An
		// SQLException passes through so the caller can tell connection loss from other errors.
		try
		{
			// insert the records into data
			msgIdRetValue =  DatabaseMessageBean.writeDataToDb(conn, new DatabaseMessagesDescriptor(existingMsgId, msgData, getHostName(), msgDescr, par.getName(), jobIdLong, dataContentType),
					msgID);
		}
		catch (WFDBSequenceException wfdbse)
		{
			throw new PluginException(wfdbse.getMessage());
		}
		catch (IOException ioe)
		{
			throw new PluginException(ioe.getMessage());
		}
		
		return msgIdRetValue;
    }

	public String getHostName()
	{
		// The local host name is looked up once and cached. If the lookup fails it is logged, null
		// is returned, and the next call tries again.
		if (hostName == null)
		{
			try 
			{
		    	hostName = InetAddress.getLocalHost().getHostName();
		    } 
			catch (Exception e)
	        {
				logError(MessageFormat.format(MsgHandler.getString("170", "Could not lookup the IP address/HostName of the node: {0}"), e));
			}
		}
    	return hostName;
	}
	
	/** {@inheritDoc} */
    public Object readDataAsObject(String msgUrl, long msgID, int msgSequence) throws PluginException, InterruptedException
    {
    	Object dataObject = null;
    	
    	boolean done = false;
    	long existingMsgId = 0;

        while (!done)
        {
            Connection conn = null;
            try 
            {
            	if (RMConfiguration.getPluginReadDataSleepInterval() > 0)
				{
					// Print out a message saying we're going to sleep for a while
					logInfo(MessageFormat.format(MsgHandler.getString("171", "Attempting to read data from plugin {0} in the database, for job# {1}, for message id# {2} in the cluster node {3}"), par.getName(), jobId, msgUrl, getHostName()));
					// now sleep
					Object obj = new Object();
					try 
					{
						synchronized(obj)
						{
							obj.wait(RMConfiguration.getPluginReadDataSleepInterval());
						}
					} 
					catch (InterruptedException ie) 
					{
						// the pause ends early; the interrupt stays for the caller
						Thread.currentThread().interrupt();
					} 
				} // end if
            	
            	// first parse the URL
				//The database URL format is "db:[msg_id]"
				if (msgUrl != null && msgUrl.length() > 0)
				{
			    
					// Same prefix as DB_SYNTAX.
					if (!msgUrl.startsWith("db:"))
					{  
						// the URL is malformed
						throw new PluginException(MessageFormat.format(MsgHandler.getString("172", "Error retrieving the data for plugin {0} : incorrect message url {1}"), par.getName(), msgUrl));
					} 

					// isolating existing msg_id from the url	
					String msgIdStr = msgUrl.substring(msgUrl.indexOf(":") + 1);
					existingMsgId = (Long.valueOf(msgIdStr)).longValue();

				} // end if

				// retrieve the connection
				conn = DBUtils.getSystemDBConnection(true);
				// retrieve data from database
				if ((msgID == 0) && (msgSequence == 0))
					// read just the first message with the given url (no other)
					dataObject = retrieveData(conn, existingMsgId, false);
				else
					dataObject = retrieveData(conn, existingMsgId, msgID, msgSequence, false);
				
				// everything went well
				done = true;
				
				// data not found
				if (dataObject == null)
				{
					// With an empty or null msgUrl the reported id is 0.
					throw new PluginException(MessageFormat.format(MsgHandler.getString("173", "Error when retrieving the data for plugin {0}, message id {1} does not exist in table {2}"), par.getName(), existingMsgId, TABLENAME));     	
            	}   
            	
			}
			catch (RMConnectivityException e) 
			{
				if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					throw new InterruptedException();
			}
			catch (NumberFormatException nfe)
			{
				// problem with the URL - most probably can not transform
				// the url into an existing msg_id
				throw new PluginException(MessageFormat.format(MsgHandler.getString("174", "Error when retrieving the data for plugin {0} : received NumberFormatException , incorrect message url {1}: {2}"), par.getName(), msgUrl, nfe));
			}
			catch (SQLException se) 
			{
				if (DBUtils.isDBConnectionFailure(se)) 
				{
					DBUtils.releaseSystemDBConnection(conn);
					conn = null;
					if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					{
						throw new InterruptedException();
					} 
					continue;
				}
				else
				{
					throw new PluginException(MessageFormat.format(MsgHandler.getString("175", "Unexpected error reading the data for plugin {0}, for job# {1} : received SQLException : {2}"), par.getName(), jobId, se));
				}
			}
			finally
			{
				if (conn != null)
					DBUtils.releaseSystemDBConnection(conn);
			}
        } // end while
		
		return dataObject;
    }
	
	 /** {@inheritDoc} */
    public byte[] readData(String msgUrl, long msgID, int msgSequence) throws PluginException, InterruptedException
    {
    	byte []dataObject = null;
    	
    	boolean done = false;
    	long existingMsgId = 0;

        while (!done)
        {
            Connection conn = null;
            try 
            {
            	if (RMConfiguration.getPluginReadDataSleepInterval() > 0)
				{
					// Print out a message saying we're going to sleep for a while
					logInfo(MessageFormat.format(MsgHandler.getString("171", "Attempting to read data from plugin {0} in the database, for job# {1}, for message id# {2} in the cluster node {3}"), par.getName(), jobId, msgUrl, getHostName()));
					// now sleep
					Object obj = new Object();
					try 
					{
						synchronized(obj)
						{
							obj.wait(RMConfiguration.getPluginReadDataSleepInterval());
						}
					} 
					catch (InterruptedException ie) 
					{
						// the pause ends early; the interrupt stays for the caller
						Thread.currentThread().interrupt();
					} 
				} // end if
            	
            	// first parse the URL
				//The database URL format is "db:[msg_id]"
				if (msgUrl != null && msgUrl.length() > 0)
				{
					
					if (!msgUrl.startsWith("db:"))
					{  
						// the URL is malformed
						throw new PluginException(MessageFormat.format(MsgHandler.getString("172", "Error retrieving the data for plugin {0} : incorrect message url {1}"), par.getName(), msgUrl));
					} 

					// isolating existing msg_id from the url	
					String msgIdStr = msgUrl.substring(msgUrl.indexOf(":") + 1);
					existingMsgId = (Long.valueOf(msgIdStr)).longValue();

				} // end if

				// retrieve the connection
				conn = DBUtils.getSystemDBConnection(true);
				// retrieve data in database
				if ((msgID == 0) && (msgSequence == 0))
					// read just the first message with the given url (no other)
					dataObject = (byte[]) retrieveData(conn, existingMsgId, true);
				else
					dataObject = (byte[]) retrieveData(conn, existingMsgId, msgID, msgSequence, true);
					
				// everything went well
				done = true;
				
				// data not found
				if (dataObject == null)
				{
					throw new PluginException(MessageFormat.format(MsgHandler.getString("173", "Error when retrieving the data for plugin {0}, message id {1} does not exist in table {2}"), par.getName(), existingMsgId, TABLENAME));     	
            	}   
            	
			}
			catch (RMConnectivityException e) 
			{
				if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					throw new InterruptedException();
			}
			catch (NumberFormatException nfe)
			{
				// problem with the URL - most probably can not transform
				// the url into an existing msg_id
				throw new PluginException(MessageFormat.format(MsgHandler.getString("174", "Error when retrieving the data for plugin {0} : received NumberFormatException , incorrect message url {1}: {2}"), par.getName(), msgUrl, nfe));
			}
			catch (SQLException se) 
			{
				if (DBUtils.isDBConnectionFailure(se)) 
				{
					DBUtils.releaseSystemDBConnection(conn);
					conn = null;
					if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) 
					{
						throw new InterruptedException();
					} 
					continue;
				}
				else
				{
					throw new PluginException(MessageFormat.format(MsgHandler.getString("175", "Unexpected error reading the data for plugin {0}, for job# {1} : received SQLException : {2}"), par.getName(), jobId, se));
				}
			}
			finally
			{
				if (conn != null)
					DBUtils.releaseSystemDBConnection(conn);
			}
        } // end while
		
		return dataObject;
    }
    

	/**
	 * Returns the stored message for the url id. With isBinary unset, an object is returned only
	 * when the record holds one, otherwise the raw data. Null means not found or unreadable.
	 */
	private Object retrieveData(Connection conn, long existingMsgId, boolean isBinary) throws SQLException
	{
		DatabaseMessagesDescriptor msgDescriptor = null;
		Object dataObject = null;
		
		try
		{
			// retrieve the data from database; 
			// the method takes as param the existing msg ID (msg_id)
			// one can ask explicitly for binary (ie byte[] array) data or
			// for object type data (ie any other java object)
			msgDescriptor = DatabaseMessageBean.getDBMsgByMessageId(conn, existingMsgId, 
					null);                            
		
			if (msgDescriptor != null)
			{
			    if (isBinary)
                {
			    	dataObject = msgDescriptor.getDatabaseMessage();
                }
			    else // return a java object
			    {
			    	if (msgDescriptor.getMessageIsObject())
	                {
			    		dataObject = msgDescriptor.getMessageObject();
	                }
				    else // the message is not an object, return the raw data
	                {
				    	dataObject = msgDescriptor.getDatabaseMessage();
	                }
			    }
			} // msgDescriptor found
		}
		catch (ClassNotFoundException cnfe) 
		{
			// ignored, null is returned
		}
		catch (IOException ioe)
		{
			// ignored, null is returned
		}
		
		return dataObject;
		
	}
	
	
	/**
	 * Same selection as the other overload, but for one message id and sequence part. Exceptions
	 * from the lookup are not caught here.
	 */
	private Object retrieveData(Connection conn, long existingMsgId, long msgID, int msgSequence, boolean isBinary) throws SQLException
	{
		DatabaseMessagesDescriptor msgDescriptor = null;
		Object dataObject = null;
		
		// retrieve the data from database; 
		// the method takes as param the existing msg ID (msg_id), the id of the individual message, and the 
		// sequence in case message is broken down into various parts on insertion
		// 
		// one can ask explicitly for binary (ie byte[] array) data or
		// for object type data (ie any other java object)
		msgDescriptor = DatabaseMessageBean.getDBMsgByMessageId(conn, existingMsgId, msgID, msgSequence);                            
	
		if (msgDescriptor != null)
		{
		    if (isBinary)
			    dataObject = msgDescriptor.getDatabaseMessage();
		    else // return a java object
		    {
			    if (msgDescriptor.getMessageIsObject())
			    	dataObject = msgDescriptor.getMessageObject();
		        else // the message is not an object, return the raw data
		        	dataObject = msgDescriptor.getDatabaseMessage();
		    }
		} // msgDescriptor found
		
		return dataObject;
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String encrypt(String clearText) throws EncryptDecryptException
	{
		try
		{
			return EncryptDecryptCore.encrypt(clearText);
		}
		catch (EncryptDecryptException e)
		{
			// the clear text is masked so that it never reaches the logs
			String errorMsg = MessageFormat.format(MsgHandler.getString("210", "Text {0} encryption failed : {1}"), "******", e.getMessage());
			logError(errorMsg);
			throw new EncryptDecryptException(errorMsg);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String decrypt(String encryptedText) throws EncryptDecryptException
	{
		try
		{
			return EncryptDecryptCore.decrypt(encryptedText);
		}
		catch (EncryptDecryptException e)
		{
			String errorMsg = MessageFormat.format(MsgHandler.getString("211", "Text {0} decryption failed : {1}"), encryptedText, e.getMessage());
			throw new EncryptDecryptException(errorMsg);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public com.hp.ov.activator.resmgr.pooling.Connection getConnection(String poolName) throws RemoteObjectException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException
	{
		String plugin = par.getFullName();
		try
		{
			// The pool is looked up by the PAR full name together with poolName.
			return poolManager.getPoolConnection(plugin, poolName);
		}
		catch (RMConnectivityException e)
		{
			String error = MessageFormat.format(MsgHandler.getString("216", "getConnection failed [{0}, {1}]: {2}"), plugin, poolName, e.getMessage());
			logError(error);
			// Connectivity loss is logged and surfaced as a PoolingException with an unknown
			// reason, wrapping the original.
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public com.hp.ov.activator.resmgr.pooling.Connection getConnection(PoolConfigurationDescriptor poolDescriptor, boolean rollbackAfterRequest) throws RemoteObjectException, PoolInvalidConfigurationException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException
	{
		// The PAR full name overwrites any plug-in name on the descriptor and on every provider
		// configuration before the pool is requested.
		poolDescriptor.setPlugInName(par.getFullName());
		for (PoolConnectionProviderConfigurationDescriptor connDesc : (List<PoolConnectionProviderConfigurationDescriptor>) poolDescriptor.getConnectionProviderConfigurations())
		{
			connDesc.setPlugInName(poolDescriptor.getPlugInName());
		}
		try
		{
			return poolManager.getPoolConnection(poolDescriptor, rollbackAfterRequest);
		}
		catch (RMConnectivityException e)
		{
			String error = MessageFormat.format(MsgHandler.getString("217", "getConnection failed [{0}]: {1}"), poolDescriptor, e.getMessage());
			logError(error);
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		}
	}

	public void releaseConnection(com.hp.ov.activator.resmgr.pooling.Connection connection)
	{
		// Hands the connection back to the pool it came from.
		poolManager.releasePoolConnection(connection);		
	}

}
