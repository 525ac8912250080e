/*
 * Provides a repository facade over stored service definitions and deployment plugins. Service
 * operations build a fresh ServiceBean on every call through getServiceBean, whose construction
 * mode is fixed by the constructor that created this object. Plugin operations take a JDBC
 * connection from getDataSource, pass it to static PARDescriptor or ServiceDescriptor helpers, and
 * close it in a finally block. getDataSource resolves the data source lazily and caches it in the
 * dataSource field, either from JNDI or from the supplied host, port and database credentials.
 * Failures are rethrown with a localized MsgHandler message that carries the original exception's
 * text.
 */
package com.hp.ov.activator.deployment.repository;

import com.edb.ds.PGSimpleDataSource;
import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.util.DBVendor;
import com.hp.ov.activator.util.DSDetails;
import com.hp.ov.activator.util.db.Vendor;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

public class ServiceActivationBean {


	/**
	 * JNDI name that getDataSource looks up when neither a DataSource nor credentials were given
	 * to a constructor.
	 */
	final private static String DATABASE_NAME = "java:/hpsa/jdbc/serviceDB";
	
	/**
	 * Set by the DataSource constructor, or filled on first use by getDataSource and then reused
	 * by every plugin operation.
	 */
	protected  DataSource dataSource;
	/**
	 * Set only by the DataSource constructor; it makes getServiceBean pass dataSource to each
	 * ServiceBean.
	 */
	private boolean useDataSource = false;
	/**
	 * Set only by the credentials constructor. With both flags false, the object is in JNDI mode.
	 */
	private boolean useUserName = false;

	private String username;
	private String password;
	private String hostname;
	private String port;
	private String db;


	/**
	 * constructor getting DataSource from JNDI
	 */
	public ServiceActivationBean() {

	}
	
	/**
	 * constructor getting an existing DataSource
	 */
	public ServiceActivationBean(DataSource ds) {
		dataSource = ds;
		useDataSource = true;
	}
	/**
	 * constructor getting the connection data and NOT from JNDI
	 */
	public ServiceActivationBean(String username, String password, String hostName, String port, String database) {
		this.username = username;
		this.password = password;
		this.hostname = hostName;
		this.port = port;
		this.db = database;
		useUserName = true;
	}

	/**
	 * The DataSource mode takes precedence, then the credentials mode, and otherwise the no-arg
	 * ServiceBean is used. Only the flags decide this, so in JNDI mode a dataSource cached by
	 * getDataSource is not passed on here.
	 */
	private ServiceBean getServiceBean()
	{
		if (useDataSource)
		{
			return new ServiceBean(dataSource);
		}
		if (useUserName)
		{
			return new ServiceBean(this.username,this.password,this.hostname,this.port,this.db);
		}
		return new ServiceBean();
	}


	/**
	 * fetches a list of available (status = ValidatedServiceStatus)
	 * Services from the Repository.
	 */
	public Collection fetchAvailableServices() throws Exception
	{
		try {
			Collection c = new LinkedList();
			// findAll is called on a throwaway bean, and every element it returns is cast to
			// ServiceBean below.
			Collection allServices = getServiceBean().findAll();
			Iterator it = allServices.iterator();
			while (it.hasNext()) {
		                ServiceBean s = ((ServiceBean)it.next());
				ServiceDescriptor sd = s.getService();
				// Only descriptors whose status value is exactly ENABLED are returned. Every other
				// status is dropped.
				if (sd.status.value == ServicesConstants.ENABLED) {
					c.add(sd);
				}
			}
			return c;
		}catch (Exception e) {
			// The original exception is kept as the cause, whereas the other service methods keep
			// only its text.
			throw new Exception(e);
		}
	}

	/**
	 * fetches a list of all Services in the Repository.
	 */
	public Collection fetchAllServices() throws Exception
	{
		try {
			Collection allServices = getServiceBean().findAll();
			Collection c = new LinkedList();
			Iterator it = allServices.iterator();
			while (it.hasNext()) {
		                c.add(((ServiceBean)it.next()).getService());
			}
			return c;
		} catch (Exception e) {
		        // getMessage is used here, so the text leaves out the exception class name that
		        // toString in the other methods includes.
		        String msg = MessageFormat.format(MsgHandler.getString("229", "Error in fetchAllServices: {0}"), e.getMessage());
			throw new Exception(msg);
		}
	}

	/**
	 * retrieves a ServiceDescriptor addressed by its ID.
	 */
	public ServiceDescriptor fetchServiceById(int id) throws Exception
	{
		try {
			ServiceKey key = new ServiceKey(id);
			// Whatever the finder throws for an unknown id ends up in the catch below and is
			// rethrown with message key 230.
			ServiceBean r = getServiceBean().findByPrimaryKey(key);
			return r.getService();
		} catch (Exception e) {
			String msg = MessageFormat.format(MsgHandler.getString("230", "Exception in fetchServiceById: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * retrieves a ServiceDescriptor addressed by name and namespace.
	 */
	public ServiceDescriptor fetchServiceByName(String name, String namespace) throws Exception
	{
		try {
			ServiceBean r = getServiceBean().findByName(name, namespace);
			return r.getService();
		} catch (Exception e) {
			String msg = MessageFormat.format(MsgHandler.getString("231", "Exception in fetchServiceByName: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * Create a new Service in the Repository
	 */
	public void createService(ServiceDescriptor newService) throws Exception
	{
		try {
			// The insert runs through ejbCreate on a fresh bean that is not kept afterwards.
			getServiceBean().ejbCreate(newService);
		} catch (Exception e) {
			String msg = MessageFormat.format(MsgHandler.getString("232", "Exception in createService: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * removes a Service addressed by its ID from the Repository
	 */
	public void removeService(int id) throws Exception
	{
		try {
			ServiceKey key = new ServiceKey(id);
			ServiceBean r = getServiceBean().findByPrimaryKey(key);
			// The row is located first so that ejbRemove acts on that loaded bean.
			r.ejbRemove();
		} catch (Exception e) {
			String msg = MessageFormat.format(MsgHandler.getString("233", "Exception in removeService: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * removes a Service addressed by its name and namespace from the Repository
	 */
	public void removeServiceByName(String name, String namespace) throws Exception
	{
		try {
			ServiceBean r = getServiceBean().findByName(name, namespace);
			r.ejbRemove();
		} catch (Exception e) {
			// This reuses key 233 from removeService, so failures from both removal paths read the
			// same.
			String msg = MessageFormat.format(MsgHandler.getString("233", "Exception in removeService: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * The message goes to both stdout and stderr, and it is added to the buffer after a newline so
	 * that errors collected in the buffer stay one per line.
	 */
	private void printValidationError(StringBuffer validationError, String msg) {
		System.out.println(msg);
		System.err.println(msg);
		validationError.append("\n"+msg);
	}


	/**
	 * change basic data (except of list of input parameters
	 * and called services) in a service addressed by
	 * its (old) name and namespace.
	 * Pass null to keep the current value in a parameter.
	 */
	public void changeServiceBasicData(String name,
			String namespace,
			String newName,
			String newNamespace,
			String newDescription,
			Integer newMode,
			Integer newAvailability) throws BadDataException, Exception
	{
		try {
			ServiceBean r = getServiceBean().findByName(name, namespace);
			ServiceDescriptor service = r.getService();

			if (null != newName) {
				// Only newName decides whether the rename happens. newNamespace is passed along
				// unchecked, even when it is null.
				r.changeName(newName, newNamespace);
			}
			if (null != newDescription) {
				r.changeDescription(newDescription);
			}
			if (null != newMode) {
				r.changeMode(newMode);
			}
			if (null != newAvailability) {
				// Accepted values are DISABLED (0), ENABLED (1) and INVALIDATED (2). Any other value,
				// e.g. 3, raises BadDataException.
				switch (newAvailability.intValue()) {
				case ServicesConstants.DISABLED:
					r.enable(false);
					break;
				case ServicesConstants.ENABLED:
					r.enable(true);
					break;
				case ServicesConstants.INVALIDATED:
					r.invalidate();
					break;
				default:
					throw new BadDataException(MessageFormat.format(MsgHandler.getString("234", "Exception in changeServiceBasicData. Invalid value {0} for newAvailability parameter."), newAvailability));
				}
			}
			// All changes are stored in one ejbStore call. An invalid newAvailability throws
			// before this point, so none of the earlier changes are stored.
			r.ejbStore();

		} catch (BadDataException bde) {
			String msg = MessageFormat.format(MsgHandler.getString("235", "Exception in changeServiceBasicData: {0}"), bde.toString());
			throw new BadDataException(msg);
		} catch (Exception e) {
			String msg = MessageFormat.format(MsgHandler.getString("235", "Exception in changeServiceBasicData: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * changes the list of input parameters in the service
	 * addressed by name and namespace
	 */
	public void changeInputParameters(String name, String namespace, ArrayList aNewParameters) throws BadDataException, Exception
	{
		try {
			ServiceBean r = getServiceBean().findByName(name, namespace);
			// The same find, change and store sequence is used by changeCallingServices below.
			r.changeInputParameters(aNewParameters);
			r.ejbStore();
		} catch (BadDataException bde) {
			String msg = MessageFormat.format(MsgHandler.getString("236", "Exception in changeInputParameters: {0}"), bde.toString());
			throw new BadDataException(msg);
		} catch (Exception e) {
			String msg = MessageFormat.format(MsgHandler.getString("236", "Exception in changeInputParameters: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * changes the list of called services in the service
	 * addressed by name and namespace
	 */
	public void changeCallingServices(String name, String namespace, ArrayList aNewCallingServices) throws BadDataException, Exception
	{
		try {
			ServiceBean r = getServiceBean().findByName(name, namespace);
			r.changeCallingServices(aNewCallingServices);
			r.ejbStore();
		} catch (BadDataException bde) {
			String msg = MessageFormat.format(MsgHandler.getString("237", "Exception in changeCallingServices: {0}"), bde.toString());
			throw new BadDataException(msg);
		} catch (Exception e) {
			String msg = MessageFormat.format(MsgHandler.getString("237", "Exception in changeCallingServices: {0}"), e.toString());
			throw new Exception(msg);
		}
	}

	/**
	 * Not implemented; always throws.
	 */
	public Boolean reloadConfiguration() throws Exception
	{
		throw new Exception("TODO");
	}

	/**
	 * Returns the ID that PARDescriptor.getIDFromName resolves. SQL and other failures are both
	 * turned into a RemoteException with key 238, and errors from closing the connection are
	 * ignored.
	 */
	public int fetchPluginIdByName (String name, String nameSpace) throws RemoteException	{
		Connection myConn = null;
		int dbID = 0;

        try {
        	myConn = getDataSource().getConnection();
        	dbID = PARDescriptor.getIDFromName(myConn, name, nameSpace);
        } catch (SQLException ex) {
			String msg = MessageFormat.format(MsgHandler.getString("238", "Exception in fetchPluginIdByName: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
        catch (Exception ex) {
			String msg = MessageFormat.format(MsgHandler.getString("238", "Exception in fetchPluginIdByName: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
		finally {
			try {
	            if (myConn != null) myConn.close();
	        }
	        catch (SQLException e) {}
		}
		return dbID;
	}

	/**
	 * stores a new plugin and returns its ID
	 */
	public int createNewPlugin(PARDescriptor newPlugin) throws Exception	{
    	Connection myConn = null;
    	int dbID = 0;

        try {
        	myConn = getDataSource().getConnection();
        	// Only SQLException is wrapped here. Any other exception from getDataSource or store
        	// propagates to the caller as it is.
        	dbID = newPlugin.store(myConn);
        } catch (SQLException ex) {
			String msg = MessageFormat.format(MsgHandler.getString("239", "Exception in createNewPlugin: {0}"), ex.toString());
			throw new Exception(msg);
        }
        finally {
        	try {
        		if (myConn != null) myConn.close();
        	}
        	catch (SQLException e) {}
        }
        return dbID;
	}



	/**
	 * updates the stored data of an existing plugin
	 */
	public void changePluginData (PARDescriptor newPlugin) throws RemoteException	{
		Connection myConn = null;

        try {
        	myConn = getDataSource().getConnection();
        	// The descriptor carries both the plugin's identity and its new data, and updatePlugin
        	// writes them over the same connection.
        	newPlugin.updatePlugin(myConn);
        } catch (SQLException ex) {
			String msg = MessageFormat.format(MsgHandler.getString("240", "Exception in changePluginData: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
        catch (Exception ex) {
			String msg = MessageFormat.format(MsgHandler.getString("240", "Exception in changePluginData: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
		finally {
			try {
	            if (myConn != null) myConn.close();
	        }
	        catch (SQLException e) {}
		}
	}

	/**
	 * Fetches the services belonging to the plugin with the given ID.
	 */
	public ServiceDescriptor[] fetchServicesByPluginID (int plugInID) throws RemoteException	{
		Connection myConn = null;

        try {
        	myConn = getDataSource().getConnection();
        	// The return value is computed before the finally block runs, so the connection is
        	// closed only after retrieveServices has returned.
        	return ServiceDescriptor.retrieveServices(myConn,plugInID);
       	} catch (SQLException ex) {
			String msg = MessageFormat.format(MsgHandler.getString("241", "Exception in fetchServicesByPluginID: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
        catch (Exception ex) {
			String msg = MessageFormat.format(MsgHandler.getString("241", "Exception in fetchServicesByPluginID: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
		finally {
			try {
	            if (myConn != null) myConn.close();
	        }
	        catch (SQLException e) {}
		}
	}

	/**
	 * Lazily creates and caches the data source. When dataSource is already set, for example by
	 * the DataSource constructor, it is returned unchanged. Without credentials it comes from
	 * JNDI; with credentials it is built for the configured database vendor.
	 */
	protected DataSource getDataSource() throws Exception {
		if (dataSource == null) {
			if (!useUserName) {
				try {
					InitialContext ic = new InitialContext();
					dataSource = (DataSource) ic.lookup(DATABASE_NAME);
				} catch (NamingException e) {
					throw new Exception(e);
				}
			} else {
				  // The URL built from these details is used only by the Oracle branch.
				  DSDetails dsDetails = new DSDetails(username, password, hostname, db, port, DSDetails.DEFAULT_DB_DRIVER);
			      String url = dsDetails.getUrl(username, password);
			      OracleDataSource ods;
				try {
					// For EnterpriseDB the connection settings are set one by one on a
					// PGSimpleDataSource, and every other vendor gets an OracleDataSource
					// configured by URL.
					if(DBVendor.getVendor() == Vendor.EnterpriseDB)
					{
						PGSimpleDataSource dataSource2 = new PGSimpleDataSource();
						dataSource2.setServerName(this.hostname);
						// A non-numeric port throws here; the catch below hands the cause on.
						dataSource2.setPortNumber(Integer.parseInt(this.port));
						dataSource2.setDatabaseName(db);
						dataSource2.setUser(username);
						dataSource2.setPassword(password);
						
						dataSource = dataSource2;
					}
					else
					{
						ods = new OracleDataSource();
						ods.setURL(url);
						dataSource = ods;
					}
				} catch (Exception e) {
					// Any failure is wrapped with its cause, for example a NumberFormatException
					// from the port.
					throw new Exception(e);
				}
			}
		}
		return dataSource;
    }
	

	/**
	 * Uses the same connection pattern as fetchServicesByPluginID, with message key 242.
	 */
	public PARDescriptor[] fetchAllPlugins() throws RemoteException	{
		Connection myConn = null;

        try {
        	myConn = getDataSource().getConnection();
        	return PARDescriptor.retrieveAllPlugins(myConn);
       	} catch (SQLException ex) {
			String msg = MessageFormat.format(MsgHandler.getString("242", "Exception in fetchAllPlugins: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
        catch (Exception ex) {
			String msg = MessageFormat.format(MsgHandler.getString("242", "Exception in fetchAllPlugins: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
		finally {
			try {
	            if (myConn != null) myConn.close();
	        }
	        catch (SQLException e) {}
		}
	}
       	
	/**
	 * Every exception, including a failure to obtain the data source, becomes a RemoteException
	 * with key 243.
	 */
	public void removePlugin(int plugInId) throws RemoteException {
		Connection myConn = null;

        try {
        	myConn = getDataSource().getConnection();
			PARDescriptor.delete(plugInId, myConn);
        }
        catch (Exception ex) {
			String msg = MessageFormat.format(MsgHandler.getString("243", "Exception in removePlugin: {0}"), ex.toString());
			throw new RemoteException(msg);
		}
       	finally {
			try {
	            if (myConn != null) myConn.close();
	        }
	        catch (SQLException e) {}
		}
	}
	
	
	/**
	 * A plugin is identified by its name and namespace plus the three version numbers major, minor
	 * and sub. Failures are rethrown as RemoteException even though the method declares Exception.
	 */
	public PARDescriptor fetchPluginByName(String name, String namespace,
			int major, int minor, int sub) throws Exception {

		PARDescriptor plugin;
		Connection myConn = null;

        try {
        	myConn = getDataSource().getConnection();
        	plugin = PARDescriptor.retrieve(myConn, name, namespace, major, minor, sub);
        } catch (Exception ex) {
			String msg = MessageFormat.format(MsgHandler.getString("244", "Exception in fetchPluginByName: {0}"), ex.toString());
			throw new RemoteException(msg);		}
        finally {
			try {
	            if (myConn != null) myConn.close();
	        }
	        catch (SQLException e) {}
		}
		
		return plugin;
	}

}
