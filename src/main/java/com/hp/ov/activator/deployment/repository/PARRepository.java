package com.hp.ov.activator.deployment.repository;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.PARUtil;
import com.hp.ov.activator.deployment.repository.test.ContainPARTest;
import com.hp.ov.activator.deployment.repository.test.OrderingPARTest;
import com.hp.ov.activator.deployment.repository.test.PARTest;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.servicebuilder.model.PAR;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stores the PARs (plugin archives) deployed in the system.
 *
 * The services contained in each PAR are handled by class <b>ServiceRepository</b>.
 *
 */
public class PARRepository {
	public static final String PAR_REPOSITORY = "PAR Repository";

	public static final String PAR_DIR = "PARs";
	public static final String PAR_FILE = "plugin.par";
	public static final String MAPPINGS_DIR = "mappings";
	public static final String REPOSITORY = "repository";

	public static final String GLOBAL = "GLOBAL";
	public static final String PRIVATE = "private";

	public static final String PROP_MAJOR_VERSION = "version_major";
	public static final String PROP_MINOR_VERSION = "version_minor";
	public static final String PROP_REVISION_VERSION = "version_revision";
	public static final String PROP_NAME = "name";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_CLASS = "class";
	public static final String PROP_PACKAGE = "package";
	public static final String PROP_NAMESPACE = "namespace";

	public static final String PROP_ATOMIC_SERVICE = "atomic_task";

	public static final String PAR_DESCRIPTION_FILE = "par.properties";

	private static final PARTest[] TESTS = new PARTest[] {
			new OrderingPARTest(), new ContainPARTest()
	};

	private File home;
	private File mappingsHome;
	private File parHome;
	private File globalHome;
	private File privateHome;
	private File cacheDir;

	private Logger log;

	private ServiceRepository serviceRepository;

	public PARRepository(File home, Logger log) throws Exception {
		this (home, log, false);
	}
	
	/**
	 * When inDM is false no ServiceRepository is created here, so setServiceRepository must be
	 * called before deploying, deleting, fetching or listing PARs; they all go through it.
	 */
	public PARRepository(File home, Logger log, boolean inDM) throws Exception {
		this.home = home;
		this.log = log;
		this.cacheDir = new File(new File(home, "resmgr"), "cache");
		
		if (inDM) {
			this.serviceRepository = new ServiceRepository(new File(home, REPOSITORY), log, this);
		}
	}

	
	public void setServiceRepository(ServiceRepository serviceRepository) {
		this.serviceRepository = serviceRepository;
	}
	
	/**
	 * Adds a new PAR to the repository
	 *
	 * @param engagementDir PAR file to deploy
	 *
	 * @return String List of deployed service names
	 */
	public synchronized String[] putPAR(File engagementDir) throws DeploymentException {
		// The steps run in a fixed order: read descriptor, clear cache, run consistency tests,
		// store plugin data, register services. A failed test stops the deployment before anything
		// is stored.
		log.enqueue(2, 0, PAR_REPOSITORY, -1, null, MessageFormat.format(MsgHandler.getString("178", "Request to deploy PAR in file {0}"), engagementDir));

		InputStream in = null;

		try {	
			log.enqueue(3, 0, PAR_REPOSITORY, -1, null, MessageFormat.format("Getting PAR information from {0}", engagementDir)); 
			PAR par = null;
			try {
				par = PARUtil.getPAR(engagementDir);  
			} catch (Exception e) {
				String tmp = MessageFormat.format(MsgHandler.getString("42", "Error reading deployment descriptor: {0}"), new String[] { e.toString() });
				throw new DeploymentException(tmp);
			}


			// Clean the cache
			// We need lo clean the cache, since the PAR may contain new CRs, so we can not use
			// cached files.
			_removeCache(par.getNameSpace() + "." + par.getName());

			// Check the consistency of the PAR
			_checkConsistency(par, engagementDir);

//			Register the plugin
			int id = registerPlugin(engagementDir, par);

			// Register the services
			String serviceList[] = serviceRepository.registerServices(par, id);

			// Report the results
			log.enqueue(2, 0, PAR_REPOSITORY, -1, null, MessageFormat.format(MsgHandler.getString("179", "PAR {0} successfully deployed"), par.getName())); 
			return serviceList;
		} 
		catch (Exception e) {
			log.enqueue(0, 0, PAR_REPOSITORY, -1, null, MessageFormat.format(MsgHandler.getString("180", "Error deploying PAR: {0}"), e));			
			// On any failure, including an unreadable descriptor or a failed test, the uploaded
			// PAR file is deleted and only the message is rethrown. If the descriptor was read,
			// its cache directory has already been removed and stays removed.
			engagementDir.delete();
			throw new DeploymentException(e.getMessage());
		} 
		finally{
			//Make sure file streams are closed
			try {
				if(in != null)
				{
					in.close();
				}
			}catch(Exception ee){}
		}
	}

	private int registerPlugin(File engagementDir, PAR par) throws DeploymentException {
		int id = 0;

		try {
			// Lookup the plugin by name and namespace
			id = serviceRepository.getServiceActivationBean().fetchPluginIdByName(par.getName(),
					par.getNameSpace());

			// converts the plugin PAR file to binary to be stored in the Plugin Table
			byte[] bytePar = getByteArray(engagementDir);

			// -1 means no plugin with this name and namespace exists, so a new row is created with
			// id 0 and the id returned by createNewPlugin is used. Otherwise the existing row is
			// overwritten under its id, whatever version it held.
			if (id == -1) {
				// Convert the PAR to a PARDescriptor
				PARDescriptor descriptor = new PARDescriptor(0,
						par.getName(),
						par.getNameSpace(),
						par.getDescription(),
						par.getMajor(),
						par.getMinor(),
						par.getRevision(),
						null,
						bytePar,
						par.getClassName(),
						par.getPackage());

				id = serviceRepository.getServiceActivationBean().createNewPlugin(descriptor);
			} else {
				// Convert the PAR to a PARDescriptor
				PARDescriptor descriptor = new PARDescriptor(id,
						par.getName(),
						par.getNameSpace(),
						par.getDescription(),
						par.getMajor(),
						par.getMinor(),
						par.getRevision(),
						null,
						bytePar,
						par.getClassName(),
						par.getPackage());

				serviceRepository.getServiceActivationBean().changePluginData(descriptor);
			}

			return id;
		} 
		catch (RemoteException re) {
			String tmp = MessageFormat.format(MsgHandler.getString("181", "Error retrieving PAR {0} : {1}"), new String[] { par.getName(), re.toString() });
			log.enqueue(0, 0, PAR_REPOSITORY, -1, null, tmp);
			throw new DeploymentException(tmp);
		}
		catch (Exception e) {
			String tmp = MessageFormat.format(MsgHandler.getString("182", "Error creating PAR {0} : {1}"), new String[] { par.getName(), e.toString() });
			log.enqueue(0, 0, PAR_REPOSITORY, -1, null, tmp);
			throw new DeploymentException(tmp);		
		}
	}

	/**
	 * Reads the whole PAR file into memory; the array is stored as the plugin data.
	 */
	private byte[] getByteArray(File file) throws DeploymentException {
		FileInputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = new FileInputStream(file);
			out = new ByteArrayOutputStream();		
			byte[] readBuffer = new byte[1024];

			int byteCount;
			// With a 1024-byte buffer, read never returns 0; it returns -1 at end of file, so the
			// loop ends only there.
			while ((byteCount = in.read(readBuffer)) > 0)
				out.write(readBuffer, 0, byteCount);

			return out.toByteArray();
		} 
		catch (Exception ex) {
			String tmp = MessageFormat.format(MsgHandler.getString("183", "Error converting PAR to binary: {0}"), new String[] { ex.toString() });
			log.enqueue(0, 0, PAR_REPOSITORY, -1, null, tmp);
			throw new DeploymentException(tmp);
		}
		finally {
			try {
				if (out != null)
					out.close();
				if (in != null)					
					in.close();
			} 
			catch (IOException io) {}
		}
	}

	private void _checkConsistency(PAR par, File engagementDir) throws Exception {
		log.enqueue(3, 0, PAR_REPOSITORY, -1, null, MessageFormat.format("Checking consistency for PAR {0}", par.getName()));

		// Tests run in TESTS order, ordering first and then containment. A null reason means the
		// test passed; the first non-null reason aborts the deployment.
		for (int i = 0; i < TESTS.length; i++) { 
			String reason = TESTS[i].check(engagementDir, par);
			if (reason != null) {
				String tmp = MessageFormat.format(MsgHandler.getString("46", "Test {0} failed: {1}"), new String[] { TESTS[i].getClass().getName(), reason });
				throw new DeploymentException(tmp);
			}
		}
	}

	/**
	 * Deletes a PAR with a specific name and version
	 *
	 * @param fullName namespace and name of the PAR, separated by a dot
	 * @param major major version
	 * @param minor minor version
	 * @param release revision
	 *
	 * @returns String [] List of names of services being deleted
	 *
	 * @throws DeploymentException if the PAR with this version was not found
	 * @throws IOException error deleting the PAR
	 * @throws Exception any other error
	 */
	public String[] deletePAR(String fullName, int major, int minor, int release) throws DeploymentException, IOException, Exception {
		if (fullName == null)
			throw new IllegalArgumentException(MsgHandler.getString("47", "PAR Name cannot be null"));

		PARDescriptor descriptor = null;

		log.enqueue(2, 0, PAR_REPOSITORY, -1, null, MessageFormat.format(MsgHandler.getString("186", "Request to delete PAR ''{0}'' with version {1}.{2}.{3}"), 
				new String[]{new String(fullName), 
				Integer.toString(major), 
				Integer.toString(minor), 
				Integer.toString(release)}
		));

		// fullName must be "namespace.name", and only the first two dot-separated tokens are used.
		// So "ns.plugin.x" looks up name "plugin" in namespace "ns", and a name with no dot throws
		// NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer(fullName, ".");
		String nameSpace = tokens.nextToken();
		String name = tokens.nextToken();

		try {
			descriptor = serviceRepository.getServiceActivationBean().fetchPluginByName(name,
					nameSpace,
					major,
					minor,
					release
			);
		}
		catch (Exception be) {
			// A missing plugin is recognised by the message of the exception
			if (be.getMessage() != null && be.getMessage().indexOf("Unable to find plugin " + name + " in namespace " + nameSpace + " with version " + major + "." + minor + "." + release) >= 0) {
				log.enqueue(0, 0, PAR_REPOSITORY, -1, null, MessageFormat.format(MsgHandler.getString("187", "Error deleting PAR.  PAR {0} with version {1}.{2}.{3} was not found."), new String[] { fullName,
						Integer.toString(major),
						Integer.toString(minor),
						Integer.toString(release)}));

				throw new DeploymentException(MessageFormat.format(MsgHandler.getString("187", "Error deleting PAR.  PAR {0} with version {1}.{2}.{3} was not found."), new String[] { fullName,
						Integer.toString(major),
						Integer.toString(minor),
						Integer.toString(release)}));
			}
			else {
				// Any other failure is rethrown unchanged, including a not-found message worded
				// differently or with another version.
				throw be;
			}
		}

		int id = descriptor.id;
		
		// Convert the PAR out of binary to its object form
		PAR par = PARUtil.getPAR(descriptor.pluginData);

		// Services are removed before the plugin row, so if deleting the services fails the plugin
		// stays registered.
		String[] services = serviceRepository.deleteServices(par);
		
		serviceRepository.getServiceActivationBean().removePlugin(id);
		
		return services;
	}

	/**
	 * Retrieves the data associated with a PAR with a specific name and revision
	 */ 
	public byte[] getDataForPAR(String fullName, int major, int minor, int release) throws DeploymentException, IOException, Exception {
		if (fullName == null)
			throw new IllegalArgumentException(MsgHandler.getString("47", "PAR Name cannot be null"));
		StringTokenizer tokens = new StringTokenizer(fullName, ".");
		String nameSpace = tokens.nextToken();
		String name = tokens.nextToken();

		PARDescriptor descriptor = null;

		try {
			descriptor = serviceRepository.getServiceActivationBean().fetchPluginByName(
					name,
					nameSpace,
					major,
					minor,
					release
			);

		} catch (Exception be) {
			// A missing plugin is recognised by the message of the exception
			if(be.getMessage() != null && be.getMessage().indexOf("Unable to find plugin " + name + " in namespace " + nameSpace + " with version " + major + "." + minor + "." + release)>=0) {
				log.enqueue(0, 0, PAR_REPOSITORY, -1, null,
						MessageFormat.format(MsgHandler.getString("188", "Error retrieving PAR.  PAR {0} with version {1}.{2}.{3} was not found."), new String[] { fullName,
								Integer.toString(major),
								Integer.toString(minor),
								Integer.toString(release)}));
				
				// Unlike deletePAR, a missing plugin here yields null rather than an exception, so
				// callers must handle null.
				return null;
			}else {
				//some other exception. just rethrow
				throw be;
			}
		}

		if(descriptor!=null) {
			return descriptor.pluginData;
		} else {
			return null;
		}
	}

	// Lists the deployed PARs; with full set, the complete definitions are read from the stored PAR data,
	// otherwise only name and version are filled in.
	public PAR[] listPARs(boolean full) throws Exception {
		Vector v = new Vector (100);	

		PARDescriptor[] plugins = serviceRepository.getServiceActivationBean().fetchAllPlugins();
		if (plugins == null)
			// Repository is empty
			return null;

		PAR par = null;

		for (int i = 0; i < plugins.length; i++) {
			PARDescriptor value = plugins[i];

			if (full) {
				// Full mode parses every stored PAR; otherwise only the name and the version are
				// filled in.
				par = PARUtil.getPARDefinition(value.pluginData, 0L);
				v.addElement(par);
				
			} else {
				// Same "namespace.name" form that deletePAR and getDataForPAR expect as fullName.
				par = new PAR(value.namespace + "." + value.name,null, null, value.majorVersion, value.minorVersion, value.revision,null,0);
				v.addElement(par);
			}
		} 

		// An empty repository yields null, never an empty array.
		if(v.isEmpty()) { 
			return null; 
		} else {
			PAR list[] = new PAR[v.size()];

			v.copyInto(list);
			return list;
		}
	}

	public String deletePAR(PAR par) {
//		Not clear what to do yet!
		return null;
	}

	public ServiceRepository getServiceRepository() {
		return serviceRepository;
	}


	/**
	 * Despite the parameter name, putPAR passes "namespace.name", which names one directory under
	 * home/resmgr/cache. Only its direct entries are deleted. The directory itself goes only if
	 * none of them was a non-empty subdirectory, because File.delete fails on a non-empty
	 * directory.
	 */
	public void _removeCache(String nameSpace) {
//		Build the filename

		String fileName = nameSpace;
		File cacheLoc = new File(cacheDir, fileName);
		if (cacheLoc.exists()) {
			String[] files = cacheLoc.list();
			for (int i = 0; i < files.length; i++) {
				File file = new File(cacheLoc, files[i]);
				file.delete(); 
			}
			cacheLoc.delete();
		}
	}
}
