/*
 * Resolves atomic task class names to PAR definitions, runs their plugin classes and copies PAR
 * files and scripts to target hosts. getPARAndInstanceForAS finds the PAR through mappings,
 * cachedPARs and parTimeStamps. It then either reuses a pooled plugin from the CacheHandler or
 * loads the plugin class through a per-PAR class loader, builds its context and calls init.
 * deployScriptsForAS unpacks the PAR's plugin data into a staging directory, copies it to a target
 * and runs pre-provisioning scripts, then writes an on-disk marker so that host is skipped next
 * time. parTimeStamps is read and written under waitObject, and updatePARModifiedTime uses it to
 * retire pooled plugins whose PAR was redeployed.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.PARUtil;
import com.hp.ov.activator.deployment.ScriptDeployer;
import com.hp.ov.activator.deployment.ScriptDeployerConnectException;
import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.deployment.repository.DeploymentException;
import com.hp.ov.activator.deployment.repository.PARRepository;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.DoneRequestor;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.resmgr.par.TransactionStateSaver;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARComponent;
import com.hp.ov.activator.servicebuilder.model.PARFile;
import com.hp.ov.activator.servicebuilder.model.Project;
import com.hp.ov.activator.util.AttributeTable;
import com.hp.ov.activator.util.AttributeValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Holds one adapter's deployment state, while the class loader cache, the PAR cache and the logger
 * are static and shared by every instance.
 */
public class DeploymentAdapter {

    /**
     * Used as the component name in every log entry written through log.
     */
    static public final String DEPLOYMENT_ADAPTER = "Deployment Adapter";

    // -- private members
    private PARRepository        parr;
    /**
     * Each constructor overwrites this shared logger, so an adapter must be constructed before any
     * static log method is called.
     */
    private static Logger        log; //static to make it used by static methods 
    /**
     * Holds marker directories laid out as <namespace>.<name>/<dotted address>; a marker's
     * existence means that PAR was already deployed to that host.
     */
    private File                 cacheDir;
    /**
     * Staging area where jar entries are extracted, one subdirectory per PAR, before they are
     * copied to a target.
     */
    private File                 hpiaTmp;
    /**
     * When false, deployScriptsForAS only computes the target URL and copies nothing.
     */
    private boolean              enableRemoteDeployment;
    /**
     * When true, the target URL gets an extra <major>.<minor>.<revision> level.
     */
    private boolean              enableVersioning;
    /**
     * Base of every target URL; the PAR and version directories are appended to it in
     * deployScriptsForAS.
     */
    private URL                  urlTargetBase;
    private short                tmpId;
    private ScriptDeployerFactory sdf;
    private CacheHandler ch;
    private DeployMonitor dm;
    
    /**
     * Static, so all adapters share loaders; getPARAndInstanceForAS locks on the map itself while
     * it checks, replaces and inserts a loader.
     */
    private static ConcurrentHashMap classLoaderCache = new ConcurrentHashMap(); // TYPE: HashMap(PARKey,PARClassLoader)
    /**
     * A hit here lets getPARAndInstanceForAS take the PAR from cachedPARs without reading the
     * descriptor first.
     */
    private ConcurrentHashMap<String,String>   mappings = new ConcurrentHashMap();  // key is in form of (Package).(ClassName), value is in form of (NameSpace).(Name)
    /**
     * Reads and writes inside this class happen under waitObject; the time stored here is compared
     * against loader and pooled-instance times.
     */
    private ConcurrentHashMap<String,Long>                 parTimeStamps = new ConcurrentHashMap(); // key is in form of (NameSpace).(Name)
    /**
     * Static, so a PAR read by one adapter is visible to all of them.
     */
    private static ConcurrentHashMap<String,PAR>        cachedPARs = new ConcurrentHashMap(); // key: TYPE: String. value is PAR.
    private PluginMonitor pluginMonitor;
    /**
     * Lock object guarding parTimeStamps against concurrent updates from updatePARModifiedTime.
     */
    private Object                  waitObject = new Object();
    /**
     * Keys match the pluginName built in getPARAndInstanceForAS, for example "net-router"; the map
     * may be null, and every lookup checks for that.
     */
    private HashMap<String,Logger> pluginLogs = new HashMap<String,Logger>(); // separate logs for each plugin, keyed by lower-case (namespace)-(name)

    
	static {
		// Appends this package to the protocol handler package list, so java.net.URL also looks
		// here for protocol handlers; an existing value "a.b" becomes "a.b|" followed by this
		// package.
		String handlers = System.getProperty("java.protocol.handler.pkgs");
		System.setProperty("java.protocol.handler.pkgs", 
		   (handlers == null ? "" : handlers +  "|") + 
		    "com.hp.ov.activator.deployment.adapter");
	}

    /**
     * Creates the tmp and resmgr/cache directories under parDir, then starts the CacheHandler and
     * PluginMonitor; both receive this adapter after all fields above are set.
     */
    public DeploymentAdapter(File parDir, 
                             Logger log,
                             boolean enableRemoteDeployment,
                             boolean enableVersioning,
                             ScriptDeployerFactory sdf,
                             HashMap<String,Logger> pluginLogSet
    )
            throws Exception
    {
        this.sdf = sdf;
        parr   = new PARRepository(parDir,log);
        hpiaTmp = new File(parDir,"tmp");
        hpiaTmp.mkdirs();
        DeploymentAdapter.log = log;
        cacheDir = new File(new File(parDir, "resmgr"), "cache");
        cacheDir.mkdirs();
        this.enableRemoteDeployment = enableRemoteDeployment;
        this.enableVersioning       = enableVersioning;
        // The base is a fixed file URL; per-PAR and per-version directories are added later.
        this.urlTargetBase          = new URL("file:/opt/OV/ServiceActivator/target");
        // Replaces the empty default map with the caller's set, which may be null.
        this.pluginLogs = pluginLogSet;
        
        
        // The DeployMonitor holds back concurrent deployments of the same PAR to the same target
        // in deployScriptsForAS.
        dm = new DeployMonitor();
        
        ch = new CacheHandler(this);
        ch.start(log);
        

        pluginMonitor = new PluginMonitor(this);
        pluginMonitor.start(log);
        
        
    }

    /**
     * Looks up the PAR by its "<namespace>.<name>" key and then the loader cached for it; gives
     * null when no loader has been built for that PAR yet.
     */
    public static PARClassLoader getPAR(String parKey)
    {
    	PAR par = cachedPARs.get(parKey);
    	PARKey pk = new PARKey(par);
    	return (PARClassLoader) classLoaderCache.get(pk);
    }
    
    
    /**
     * Plain holder for one PAR's plugin data together with its PAR-global context; the field names
     * are used by callers as they stand.
     */
    public static class PARPluginData {
    	
		public String name;
		public String napespace;
		public PAR PAR;
		public ClassLoader PARClassLoader;
		public PARContext globalPARContext;
		public Cacheable cachedPlugin;

		public PARPluginData(String name, String napespace, PAR par,
				ClassLoader classLoader, PARContext parContext, Cacheable cacheable) {
			this.name = name;
			this.napespace = napespace;
			this.PAR = par;
			this.PARClassLoader = classLoader;
			this.globalPARContext = parContext;
			this.cachedPlugin = cacheable;
		}
		
	}
    
    /**
     * Returns the plugin data of a PAR together with a PAR-global context.
     */
        public PARPluginData getGlobalPARPluginData(
    		String atomicTaskClassId,
            String xid,
            PoolManager poolManager)
            throws SQLException,
                   RMConnectivityException,
                   DeploymentException,
                   IOException,
                   ClassNotFoundException,
                   InstantiationException,
                   IllegalAccessException,
                   PluginException
    {
        // Indices follow getPARAndInstance: 0 short name, 1 package, 2 PAR, 3 class loader, 4
        // global context, 5 cacheable.
        Object[] returnObjectArray = this.getPARAndInstance(atomicTaskClassId, xid, poolManager);
        PARPluginData par = new PARPluginData((String) returnObjectArray[0], (String) returnObjectArray[1], 
        									  (PAR) returnObjectArray[2], (PARClassLoader) returnObjectArray[3],
        									  (PARContext) returnObjectArray[4], (PluginCacheable) returnObjectArray[5]);

        return par;
    }

    private Object[] getPARAndInstance(
            String atomicTaskClassId,
            String xid,
            PoolManager poolManager)
            throws SQLException,
                   RMConnectivityException,
                   DeploymentException,
                   IOException,
                   ClassNotFoundException,
                   InstantiationException,
                   IllegalAccessException,
                   PluginException
    {
        // No state savers, requestor, uploader or pool manager are passed, and the xid doubles as
        // the job id.
        Object[] asArray = getPARAndInstanceForAS(atomicTaskClassId, xid, null, null, null, null, null, xid);
        // short name, package, PAR, class loader, global context, cacheable
        Object[] returnArray = new Object[6];
        returnArray[0] = asArray[0];
        returnArray[1] = asArray[1];
        returnArray[2] = asArray[2];
        // Index 4 of the AS array (class loader) moves to index 3; the plugin instance at AS index
        // 3 is not returned.
        returnArray[3] = asArray[4];
        // A new global context is built on every call, bound to the same PAR, class loader and
        // pool manager.
        returnArray[4] = new PARContextAdminGlobal(log, this, (PAR) returnArray[2], ((PAR) returnArray[2]).getConfigParams(), sdf,
                (PARClassLoader) returnArray[3], poolManager, xid);
        returnArray[5] = asArray[5];
        return returnArray;
    }

    /**
     * Returns the atomic task's short class name, package name, PAR, plugin instance,
     * PAR class loader and cacheable. A cached plugin is reused when still up to date,
     * otherwise a new one is instantiated and initialised.
     */
	public Object[] getPARAndInstanceForAS(
            String atomicTaskClassId,
            String xid,
            AtomicTaskStateSaver saver,
            TransactionStateSaver txSaver,
            DoneRequestor requestor,
            DataUploader dataUploader,
            PoolManager poolManager,
            String jobId)
            throws SQLException,
                   RMConnectivityException,
                   DeploymentException,
                   IOException,
                   ClassNotFoundException,
                   InstantiationException,
                   IllegalAccessException,
                   PluginException
    {
        // Splits at the last dot: "com.x.MyTask" gives short name "MyTask" and package "com.x",
        // while "MyTask" alone gets package "GLOBAL".
        int posStart = atomicTaskClassId.lastIndexOf(".");
        String shortClassName = posStart < 0 ? atomicTaskClassId : atomicTaskClassId.substring(posStart + 1);
        String packageName    = posStart < 0 ? "GLOBAL"          : atomicTaskClassId.substring(0,posStart);

        PAR par = null;
        PARClassLoader parClassLoader;
        Object plugin;
        long parModificationTime = 0;
        PARContextImpl parContext = null;
        boolean newPAR = false;
        PluginCacheable cacheable = null;
		try {
			logDebug(MessageFormat.format("Reading deployment descriptor for PAR implementing Atomic Task ''{0}''",
						atomicTaskClassId), xid);

			// A mapping hit takes the PAR from cachedPARs and sets newPAR, which later forces the
			// descriptor to be reread when no pooled instance exists.
			if (mappings.containsKey(packageName + "." + shortClassName)){
				String nsAndName = mappings.get(packageName + "." + shortClassName);
				synchronized(waitObject){
					parModificationTime = parTimeStamps.get(nsAndName).longValue();
				}
				par = cachedPARs.get(nsAndName);
				newPAR = true;
			}else {
				// read PAR definition
				par = PARUtil.getPARDefinition(packageName, shortClassName, mappings, cachedPARs, parTimeStamps);
									
				String keyNest  = par.getNameSpace() + "." + par.getName();
				// read modification time of the PAR
				synchronized(waitObject){
					parModificationTime = parTimeStamps.get(keyNest).longValue();
				}
			}
		} catch (RMConnectivityException rmcx) {
			throw rmcx;
		} catch (SQLException sqlx) {
			throw sqlx;            
		} catch (Exception x) {
			Object argArray[] = { x };
			String msg =
				MessageFormat.format(
						MsgHandler.getString("20", "Error reading deployment desciptor {0}"),
						argArray);

			throw new DeploymentException(msg);
		}

		String className =
			(par.getPackage() == null ? "" : par.getPackage() + ".") + par.getClassName();
		// The same key addresses both the CacheHandler's pooled instances and classLoaderCache.
		PARKey key = new PARKey(par);


		// get instance from cache
		cacheable =  (PluginCacheable) ch.getCachedObject(key, xid);
		plugin = null;
		parClassLoader = null;
		PARContextImpl context = null;
		// check if plugin was modified 
		
		if (cacheable != null && (!cacheable.isFromGeneralPool() || cacheable.getLastModified() >= parModificationTime)) {
			logDebug(MessageFormat.format("Using pooled instance for class {0}", className), xid);
			plugin = (PARPlugin) cacheable.getObject();
			context = cacheable.getContext();
			context.setDataUploader(dataUploader);
			// a plugin from the general pool gets the settings of the current request
			if (cacheable.isFromGeneralPool()) {
				// A general-pool instance serves many requests, so every per-request setting of
				// its context is replaced here; other instances keep theirs and only get the new
				// data uploader.
				context.setXID(xid);
				context.setJobId(jobId);
				context.setAtomicTaskStateSaver(saver);
				context.setTransactionStateSaver(txSaver);
				context.setDoneRequestor(requestor);
				// Read through the getter so a set replaced by setPluginLogs is used from now on.
				pluginLogs = getPluginLogs();
				
				if (pluginLogs != null && pluginLogs.containsKey(context.getPluginName()))
					context.setLog(pluginLogs.get(context.getPluginName()));
				
				((PARPlugin) plugin).setContext(context);
			}
			// The loader is taken from the reused plugin's class, so it is the loader that created
			// that instance.
			parClassLoader = (PARClassLoader)plugin.getClass().getClassLoader();
		} else if  ( (cacheable != null && cacheable.isFromGeneralPool() && cacheable.getLastModified() < parModificationTime ) ||
				(newPAR == true && cacheable == null)) {
			// plugin in general pool was redeployed, or PAR was taken from the cache: read the PAR definition again
			try {
				par = PARUtil.getPARDefinition(packageName, shortClassName, mappings, cachedPARs, parTimeStamps);
			} catch (RMConnectivityException rmcx) {
				throw rmcx;
			} catch (SQLException sqlx) {
				throw sqlx;            
			} catch (Exception x) {
				Object argArray[] = { x };
				String msg =
					MessageFormat.format(
							MsgHandler.getString("20", "Error reading deployment desciptor {0}"),
							argArray);

				throw new DeploymentException(msg);
			}
			
		}

		// Reaching here means no usable instance, so the timestamp is read again because the PAR
		// definition may just have been reread.
		if( plugin == null) {
			// get instance of class loader
			String keyNest  = par.getNameSpace() + "." + par.getName();
			// read modification time of the PAR
			synchronized(waitObject){
				parModificationTime = parTimeStamps.get(keyNest).longValue();
			}
			
			// Holding the map's lock keeps two threads from building separate loaders for the same
			// key.
			synchronized (classLoaderCache) {
				parClassLoader = (PARClassLoader) classLoaderCache.get(key);
				
				// A loader built before the PAR's current time is discarded; a loader stamped 100
				// against a PAR time of 150 is replaced.
				if ((parClassLoader != null) && (parClassLoader.getParTimeStampUponCreation() < parModificationTime )) {
					classLoaderCache.remove(key); // class loader will be instantiated if it was not constructed before
					// or it was but PAR was redeployed since then
					parClassLoader = null;
					logDebug(MessageFormat.format("Renewing PARClassLoader for PAR ''{0}''.", par.getName()), xid);
				}				
				
				if (parClassLoader == null) {
					logDebug(MessageFormat.format("Instanting PARClassLoader for PAR ''{0}''.", par.getName()), xid);
					parClassLoader = new PARClassLoader(par);
					classLoaderCache.put(key, parClassLoader);
				} else {
					logDebug(MessageFormat.format("Reusing PARClassLoader for PAR ''{0}'' from cache.", par.getName()), xid);
				}
			}

			logDebug(MessageFormat.format("Loading class {0}", className), xid);

			// Failures to load or instantiate propagate as ClassNotFoundException,
			// InstantiationException or IllegalAccessException; instantiation needs an accessible
			// no-argument constructor.
			Class plugClass = parClassLoader.loadClass(className);

			logDebug(MessageFormat.format("Instantiating class {0}", className), xid);

			// this instance is needed
			plugin = plugClass.newInstance();

			// validate if we have what we really expect
			if (!(plugin instanceof PARPlugin)) {

				logError(
					MessageFormat.format(
						MsgHandler.getString(
							"152",
							"Class {0} for Atomic Task ''{1}'' is not a valid plug-in class"),
						par.getClassName(),
						atomicTaskClassId),
					xid);
				
				Object argArray[] = {par.getClassName(),atomicTaskClassId};
				String msg = MessageFormat.format(
								MsgHandler.getString("21","Class {0} for Atomic Task {1} is not a valid plug-in class"),
								argArray);
				
				throw new DeploymentException(msg);
			}

			// obtain plug-in configuration info from the descriptor
			// and put it into the hash

			HashMap config = new HashMap();

			// get all PAR config properties and add then into plug-in config;
			AttributeValue parConfig[] = par.getConfigParams();
			if (parConfig != null) {
				for (int i = 0; i < parConfig.length; i++) {
					config.put(parConfig[i].attribute, parConfig[i].value);
				}
			}

			AttributeTable config2 = new AttributeTable(config);

			// set plug-in context

			logDebug2("setting context", xid);


			// Namespace and name lower-cased with dots turned into dashes: "Net.Router" becomes
			// "net-router", the key format of pluginLogs.
			String pluginName = keyNest.toLowerCase().replace('.', '-');
			// The plugin gets its own logger when one is registered under its name, otherwise the
			// adapter's logger.
			if (pluginLogs != null && pluginLogs.containsKey(pluginName))
				parContext =  new PARContextAdminImpl(pluginLogs.get(pluginName), this, par, parConfig, sdf, parClassLoader,
					poolManager);
			else 
				parContext =  new PARContextAdminImpl(log, this, par, parConfig, sdf, parClassLoader,
				poolManager);
			// The context is fully populated before setContext, so the plugin never sees it half
			// set.
			parContext.setXID(xid);
			parContext.setJobId(jobId);
			parContext.setAtomicTaskStateSaver(saver);
			parContext.setTransactionStateSaver(txSaver);
			parContext.setDoneRequestor(requestor);
			parContext.setDataUploader(dataUploader);
			parContext.setPluginName(pluginName);

			((PARPlugin) plugin).setContext(parContext);

			logDebug2("invoking init", xid);

			// invoke plugin's init() method

			ClassLoader oldCl = null;
			// The thread context loader is switched to the PAR loader during init so lookups
			// through it find PAR classes; oldCl is cleared after restoring so the finally block
			// restores only when init threw.
			try {
				oldCl = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(parClassLoader);

				((PARPlugin) plugin).init(config2);

				Thread.currentThread().setContextClassLoader(oldCl);
				oldCl = null;
			} finally {
				if (oldCl != null) {
					Thread.currentThread().setContextClassLoader(oldCl);
				}
			}
			
			// The stored time is the PAR time used for this instance; the reuse check above
			// compares it against later PAR times.
			cacheable = new PluginCacheable(key, (PARPlugin) plugin, parContext,parModificationTime) ;
		}

        // Order: short name, package, PAR, plugin, class loader, cacheable; getPARAndInstance
        // depends on these positions.
        Object [] returnArray = { shortClassName, packageName, par, plugin, parClassLoader,cacheable}; 
		return returnArray;
    }

    /**
     * Synchronized on the adapter, so one adapter runs one deployment at a time; the result is the
     * target URL, or null when copying failed.
     */
    public synchronized URL deployScriptsForAS(InetAddress targetAddr, File rawData, PAR par, AttributeValue[] eav)
            throws MalformedURLException, ScriptDeployerConnectException
    {
        ArrayList paths = new ArrayList();
        String destination = null;
        // Names the staging subdirectory below hpiaTmp, for example "ns.name".
        String tempDir = new String(par.getNameSpace() + "." + par.getName());

        // With versioning, a PAR "ns.name" at version 1.2.3 maps to the base URL plus
        // "/ns.name/1.2.3".
        URL urlTarget =
            new URL(urlTargetBase + "/" + 
                    par.getNameSpace() + "." + par.getName() +
                    (enableVersioning ? "/" + par.getMajor() + "." + par.getMinor() + "." + par.getRevision() : ""));
        // When remote deployment is off or the PAR's deployment value is zero, only the URL is
        // returned and nothing is copied.
        if (!enableRemoteDeployment || par.getDeployment() == 0) {
            return urlTarget;
        }

        // No deployment for cached ones
        if (_isCached(targetAddr, par)) {
            return urlTarget;
        }
        
        // When the monitor answers true, the URL is returned without copying; every path through
        // the try block below ends in notifyThreads.
        if (dm.blockIfNeeded(par, targetAddr)) return urlTarget;
        
        JarInputStream jis       = null;
        try {

            logInfo(MessageFormat.format(MsgHandler.getString("153","Deploying files and scripts to {0} for PAR {1}"),targetAddr,par.getName()), null);
            System.out.println((MessageFormat.format(MsgHandler.getString("153","Deploying files and scripts to {0} for PAR {1}"),targetAddr,par.getName())));
            // The PAR's plugin data is read as an in-memory jar, one entry at a time.
            jis  = new JarInputStream(new ByteArrayInputStream(par.getPluginData()));

            JarEntry je  = null;
            URL      url = null;

            // A ScriptDeployerConnectException from here is rethrown as it is by the catch below.
            ScriptDeployer sc = sdf.getScriptDeployer(targetAddr);
            boolean runPreprov = true;              
            while ((je = jis.getNextJarEntry()) != null) {
                String deployPath = je.getName();
                url = new URL(urlTarget + "/" + deployPath);
                // A pre-provisioning entry is extracted and matched by short name against the
                // PAR's pre-provisioning files to find its destination.
                if (deployPath.startsWith(Project.PREPROV)) {
                    _copyToTemp(jis,tempDir,deployPath);
                    destination = null;
                    PARComponent preprov = par.getPARPreprov();
                    PARFile preprovFile = null;
                    int i = 0;
                    // Skips the prefix plus one separator: an entry "<prefix>/setup.sh" gives
                    // "setup.sh".
                    String shortName = deployPath.substring(deployPath.indexOf(Project.PREPROV) + Project.PREPROV.length() + 1);
                    while (i < preprov.getSize()) {
                        preprovFile = (PARFile) preprov.get(i++);
                    
                        if (shortName.equals(preprovFile.getInPARFile().getName())) { // check the short name
                            // Same rule as _preprovURL: an absolute destination stays as it is, a
                            // relative one goes below the target URL's path.
                            if (preprovFile.getDestPath().startsWith("/") || preprovFile.getDestPath().startsWith("\\")) {
                                destination = preprovFile.getDestPath(); // Location of the script in the RA
                            } 
                            else {
                                destination = urlTarget.getFile() + "/" + preprovFile.getDestPath();
                            }
                            break;
                        }
                    }
                    // Only entries that matched a PARFile are queued; preprovFile then holds the
                    // matched entry.
                    if (null != destination) {
                    	paths.add(new PreProvObject(tempDir + "/" + deployPath, destination, preprovFile.isExecutable()));
                    }
                }
                // Ordinary files and scripts are only extracted; they reach the target together
                // with the whole staging directory.
                if (deployPath.startsWith(Project.FILES) || deployPath.startsWith(Project.SCRIPTS) ) {
                    _copyToTemp(jis,tempDir,deployPath);
                }
            }

            // Copies the whole staging directory under the target base and passes the collected
            // pre-provisioning paths along.
            ExecutionDescriptor ed = sc.copy(new URL("file:" + hpiaTmp  + "/" + tempDir),urlTargetBase,paths);  
            // A nonzero major code logs message "154", removes the staging directory and returns
            // null without writing a marker.
            if (ed.majorCode != 0) {
                logError(MessageFormat.format(MsgHandler.getString("154","PreProvisioning of {0} to {1} failed!: + StdOut: {2}. StdErr: {3}"),
                                              par.getName(),urlTarget,ed.stdout,ed.stderr), null);
                _deleteTemp(new File(hpiaTmp,tempDir));
                return null;
            }

            if (runPreprov) {
            	// Scripts run only after the copy succeeded.
            	_executePreprov(par,sc,eav, urlTarget);
                runPreprov=false;
            }

            // Staging files are removed once the target has them.
            _deleteTemp(new File(hpiaTmp,tempDir));

        } catch (ScriptDeployerConnectException sdce) {
            throw sdce;
        } catch (Exception e) {
            e.printStackTrace();
            logError(MessageFormat.format(MsgHandler.getString("155","Error deploying files for PAR ''{0}'' with version {1}.{2}.{3}"),
                                          par.getName(),
                                          Integer.toString(par.getMajor()),
                                          Integer.toString(par.getMinor()),
                                          Integer.toString(par.getRevision())), null);
            // Nothing is marked as cached, so the next call tries again.
            return null;
        } finally {
            // Close errors are ignored so they never hide the result.
            try {
                if (null != jis) {
                    jis.close();
                }
            } catch (Exception e2) {
            }
            // Runs however the try ended, releasing threads the monitor holds for this PAR and
            // target.
            dm.notifyThreads(par, targetAddr);
        }
        // Reached only on success; early returns and the catch skip it, so failed deployments are
        // retried.
        _markAsCached(targetAddr, par);
        return urlTarget;
    }


    /**
     * Deletes the markers cacheDir/<nameAndNs>/<each address> that _markAsCached writes, so the
     * PAR is deployed again to every target. The result is false if any delete failed, and true
     * when nothing matched.
     */
    public boolean removeFromCache(String nameAndNs)
    {
        boolean removed = true;
        // list gives null when the PAR directory is missing, which makes the count zero; only the
        // markers inside are deleted, and the PAR directory itself remains.
        String[] nas = new File(cacheDir, nameAndNs).list();
        int m = nas == null ? 0 : nas.length;
        for (int i = 0; i < m; i++) {
            String fullName = cacheDir.toString() + File.separator + nameAndNs + File.separator + nas[i];
            File fileRef = new File(fullName);
            if (fileRef.exists()) {
                if (!fileRef.delete()) {
                    removed = false;
                }
            }
                
        }
        return removed;
    }

    /**
     * Runs each executable pre-provisioning file on the target, through its interpreter when one
     * is set; a PAR without pre-provisioning does nothing.
     */
    private void _executePreprov(
            PAR   par,
            ScriptDeployer scriptDeployer,
            AttributeValue eav[],
            URL urlTarget)
            throws Exception
    {
        URL    execURL = null;

        PARComponent preprov = par.getPARPreprov();
        if (null == preprov) {
            return;
        }

        for (int i = 0; i < preprov.getSize(); i++) {
            PARFile preprovFile = (PARFile) preprov.get(i);
            if (preprovFile.isExecutable()) {
                execURL = _preprovURL(urlTarget, preprovFile);
                logInfo(MessageFormat.format(MsgHandler.getString("156","Executing: {0} at {1}"),preprovFile,execURL), null);
                ExecutionDescriptor ed;
                if (preprovFile.getInterpreter() != null) {
                    ed = scriptDeployer.executeScript(
                        new URL("file:" + preprovFile.getInterpreter()),
                        execURL,
                        eav,
                        null
                        );
                } 
                else {
                    ed = scriptDeployer.executeScript(execURL,eav,null);
                }

                // A failing script only logs warning "157", and the loop goes on with the
                // remaining files.
                if (ed.majorCode != 0) {
                    logWarning(MessageFormat.format(MsgHandler.getString("157","Execution for {0} at {1} returned: {2}"),
                            preprovFile,execURL,ed), null);
                }
            } // isExecutable()
        }
    }

    /**
     * Where a pre-provisioning file lies on the target: an absolute destination as it is, a
     * relative one below the target URL.
     */
    static URL _preprovURL(URL urlTarget, PARFile preprovFile) throws MalformedURLException {
        // "/etc/x.sh" gives "file:/etc/x.sh", while "bin/x.sh" gives the target URL plus
        // "/bin/x.sh".
        if (preprovFile.getDestPath().startsWith("/") || preprovFile.getDestPath().startsWith("\\")) {
            return new URL("file:" + preprovFile.getDestPath()); // absolute destination path
        }
        return new URL(urlTarget + "/" + preprovFile.getDestPath()); // relative to the target URL
    }

    /**
     * Checks for the marker <namespace>.<name>/<dotted address> below cacheDir that _markAsCached
     * writes.
     */
    private boolean _isCached(InetAddress addr,PAR par) {
        byte[] naa = addr.getAddress();
        return new File(new File(cacheDir, par.getNameSpace() + "." + par.getName()),_toString(naa)).exists();
    }

    private void _markAsCached(InetAddress addr,PAR par) 
    {
        byte [] naa = addr.getAddress();
        // The marker is created as a directory, including its PAR-level parent.
        new File(new File(cacheDir,par.getNameSpace() + "." + par.getName()),_toString(naa)).mkdirs();
    }

    private String _toString(byte[] naa) {
        // Masking with 0xff turns signed bytes into 0–255, so byte -64 prints as 192; only the
        // first four address bytes are used.
        return (0xff & naa[0]) + "."  + (0xff & naa[1]) + "." + (0xff & naa[2]) + "." + (0xff & naa[3]);
    }

    private File _copyToTemp(InputStream jis, String tempDir, String deployPath)
            throws Exception
    {
        FileOutputStream fos  = null;
        byte  tmp[] = null;
        File   dest = new File(hpiaTmp,tempDir);
        // Resolving canonical paths rejects an entry such as "../x" that would land outside the
        // staging directory.
        String basePath = dest.getCanonicalPath() + File.separator;
        if (!new File(dest, deployPath).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry " + deployPath + " lies outside of " + dest);
        }
        // A directory entry ends in "/" and is only created, so it never becomes a file that
        // blocks its children.
        if (deployPath.endsWith("/")) {
            // A directory entry becomes a directory, not a file in the way of its entries
            dest = new File(dest, deployPath);
            dest.mkdirs();
            return dest;
        }
        // Walks the path segments and creates parent directories just before the last one:
        // "files/conf/a.txt" makes files/conf, then the file a.txt is written inside it.
        StringTokenizer st = new StringTokenizer(deployPath,"/");
        int num = st.countTokens();
        int id  = 0;
        while (st.hasMoreTokens()) {
            if (num - id == 1) {
                dest.mkdirs();
            }
            dest = new File(dest,st.nextToken());
            id++;
        }
        try {
            int bts = 0;

            fos = new FileOutputStream(dest);
            tmp = new byte[4096]; 
            // JarInputStream.read returns -1 at the end of the current entry, so only this entry's
            // bytes are written.
            while ((bts = jis.read(tmp)) > 0) {
                fos.write(tmp,0,bts);
            }
        } finally {
            try {
                if (fos != null) fos.close(); fos = null;
            } catch (Exception e2) {
            }
        }
        return dest;
    }
    
    /**
     * The cacheable must be a PluginCacheable; it is stored under the xid kept in its plugin
     * context.
     */
    public void putCachedObject(Cacheable cacheable) {
        PARContextImpl ctx =  ((PluginCacheable) cacheable).getContext();
        ch.putCachedObject(cacheable, ctx.getXID());
    }
    
    public void freeXID(String xid){
         ch.freeXID(xid);
    }
    
    public void destroyPlugin(Cacheable cacheable){
        ch.destroyPlugin(cacheable);
    }

    /**
     * Deletes depth first; list gives null for a file or missing path, which is then deleted
     * directly.
     */
    public void _deleteTemp(File path) {
        String children[] = path.list();
        if (children == null || children.length == 0) {
            path.delete();
            return;
        }
        for (int i = children.length-1; i >= 0; i--) {
            _deleteTemp(new File(path,children[i]));
        }
        path.delete();
    }
    
    /**
     * Severity values used here: 0 error, 1 warning, 2 info, 3 debug, 4 the finer debug level.
     */
    static public void logInfo(String msg, String xid) {
        log(2, msg, xid);
    }
    
    static public void logWarning(String msg, String xid) {
        log(1, msg, xid);
    }

    static public void logError(String msg, String xid) {
        log(0, msg, xid);
    }

    static public void logDebug(String msg, String xid) {
        log(3, msg, xid);
    }

    static public void logDebug2(String msg, String xid) {
        log(4, msg, xid);
    }

    static public void log(int sev, String msg, String xid) {
        // Goes through the static logger, so entries from every adapter land in the logger set
        // last.
        log.enqueue(sev,0,DEPLOYMENT_ADAPTER,-1,xid,msg);
    }

    /**
     * Returns the live map and no copy; the lock taken is the adapter's, not waitObject.
     */
    public synchronized ConcurrentHashMap<String, Long> getParTimeStamps() {
    	return parTimeStamps;
    }

	 /**
	  * Updates the PAR modification times; plugins in the general pool whose
	  * PAR got a newer time stamp are destroyed.
	  * @param valuesToUpdate
	  */
	public void updatePARModifiedTime(
			HashMap<String,Long> valuesToUpdate) {
		Vector<String> vect = new Vector();
		
		synchronized(waitObject){
			Long newTimeStamp = null;
			Long oldTimeStamp = null;
			// Only keys already known whose new time is strictly greater are collected: old 100
			// and new 150 is collected, new 100 is not, and unknown keys are just stored.
			for(String key : valuesToUpdate.keySet()){
				newTimeStamp = valuesToUpdate.get(key);
				if(parTimeStamps.containsKey(key)){
					oldTimeStamp = parTimeStamps.get(key);
					if(newTimeStamp > oldTimeStamp){
						vect.addElement(key);
					}
				}
				parTimeStamps.put(key, newTimeStamp);
			}	
		}
		
		// Redeployed PARs' pooled plugins are destroyed after the waitObject lock is released.
		if(vect.size() > 0)
			ch.destroyPluginsFromGeneralPoolThatAreRedeployed(vect);
	}

	public void destroyPluginsFromGeneralPoolDueToShutdown() {
		// The shutdown flag is set before the general pool is emptied.
		ch.setShutdown(true);
		ch.destroyPluginsFromGeneralPoolDueToShutdown();
	}

	/**
	 * Later context creation and general-pool reuse pick up the replaced set.
	 */
	public void setPluginLogs(HashMap<String, Logger> pluginLogSet) {
		this.pluginLogs = pluginLogSet;
	}

	public HashMap<String, Logger> getPluginLogs() {
		return pluginLogs;
	}
}
