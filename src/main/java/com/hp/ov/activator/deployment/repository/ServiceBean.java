/*
 * Loads, edits and persists one service record, with its input parameters and its calls to other
 * services, through plain JDBC in the manner of an entity bean lifecycle. The finders resolve a
 * key, store it in primaryKey and call ejbLoad, which fills service and builds callingTree. The
 * setters change service in memory and set isDirty, and ejbStore writes back only when isDirty is
 * true. Methods that open a connection take it from getConnection and release it in finally.
 * Parameters and calls are rewritten by delete and reinsert, and only when they differ from what
 * the database holds.
 */
package com.hp.ov.activator.deployment.repository;

import com.edb.ds.PGSimpleDataSource;
import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.util.DBVendor;
import com.hp.ov.activator.util.DSDetails;
import com.hp.ov.activator.util.db.Vendor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

/**
 * INVALIDATED comes from the implemented ServicesConstants interface. An instance is stateful:
 * finders and ejbCreate change this instance in place, so one bean stands for one service at a
 * time.
 */
public class ServiceBean implements ServicesConstants {

	/**
	 * The in-memory service that the setters edit and ejbStore writes. It stays null until
	 * setService, ejbCreate or ejbLoad assigns it, so most setters need one of those first.
	 */
	public ServiceDescriptor service;
	/**
	 * Flattened depth-first list of the calls reachable from this service, rebuilt by ejbLoad;
	 * setCallingTree replaces it, but ejbStore never writes it.
	 */
	public ArrayList callingTree = new ArrayList (50);
	/**
	 * JNDI data source name.
	 */
	private static final String DATABASE_NAME = "java:/hpsa/jdbc/serviceDB";

	/**
	 * Starts true, so the first ejbStore on a bean that was never loaded writes it. Every setter
	 * sets it, and only a successful ejbLoad or ejbStore clears it.
	 */
	private boolean isDirty = true; //whether the bean has changed since the last load/sync
	/**
	 * Key of the row that ejbLoad reads and ejbRemove deletes. It is set by the finders or by
	 * setPrimaryKey and left null by the constructors, so ejbLoad before that fails on key.id.
	 */
	private ServiceKey primaryKey = null;

	private String user;//database variables which user passes to a ServiceBean
	private String password;
	private String host;
	private String port;
	private String db;
	private String url;
	/**
	 * When null, getConnection resolves DATABASE_NAME through JNDI on first use and keeps the
	 * result here, so later calls, and the beans that findAll creates, reuse it.
	 */
	private DataSource dataSource = null;

	// Constructor
	public ServiceBean() {
	}

	/**
	 *  Uses the given data source for all database access.
	 */
	public ServiceBean(DataSource p_dataSource) { dataSource = p_dataSource; }

	/**
	 * Builds a data source from the given database connection parameters.
	 */
	public ServiceBean(String p_user, String p_password, String p_host, String p_port, String p_db){
		user = p_user;
		password = p_password;
		host = p_host;
		port = p_port;
		db = p_db;
		// The URL is built for both vendors, but only the Oracle branch uses it; EnterpriseDB gets
		// host, port and database set one by one.
		url = new DSDetails(user,password,
				host, db, p_port, DSDetails.DEFAULT_DB_DRIVER).getUrl(user,
						password);
		// Any exception here is swallowed before dataSource is assigned, including a
		// NumberFormatException from a non-numeric port. dataSource then stays null and
		// getConnection falls back to the JNDI lookup.
		try {
			if(DBVendor.getVendor() == Vendor.EnterpriseDB){
				PGSimpleDataSource enterpriseDataSource = new PGSimpleDataSource();
				enterpriseDataSource.setServerName(host);
				enterpriseDataSource.setPortNumber(Integer.parseInt(p_port));
				enterpriseDataSource.setDatabaseName(db);
				enterpriseDataSource.setUser(user);
				enterpriseDataSource.setPassword(password);
				dataSource = enterpriseDataSource;
			} else {
				OracleDataSource oracleDataSource = new OracleDataSource();
				oracleDataSource.setURL(url);
				dataSource = oracleDataSource;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Asks the data source for a connection on each call; the caller owns it and must pass it to
	 * releaseConnection. A JNDI NamingException is rethrown as a plain Exception with a localized
	 * message.
	 */
	private Connection getConnection() throws SQLException, Exception {
		Connection returnValue = null;
		if (dataSource == null)
		{
			InitialContext initContext;
			try {
				initContext = new InitialContext();
				dataSource = (DataSource) initContext.lookup(DATABASE_NAME);
			} catch (NamingException ex) {
				throw new Exception(MessageFormat.format(
						MsgHandler.getString("245",
						"Error: Unable to lookup database name. {0}"), ex));
			}
		}

		returnValue = dataSource.getConnection();
		return returnValue;
	}

	/**
	 * Accepts null, so finally blocks can call it whether or not getConnection succeeded.
	 */
	private void releaseConnection(Connection con) throws SQLException {
		if (con != null){
			con.close();
		}
	}

	/**
	 * Rebuilds descriptors from the stored ParamIDs in Ordered sequence and compares them with
	 * service.inputParameters using List.equals. That check needs the same size and pairwise-equal
	 * elements in the same order, so a reordering alone counts as a change. On a difference, all
	 * rows for the service are deleted and each parameter is reinserted. This runs on its own
	 * connection, apart from the one ejbStore holds.
	 */
	private void updateInputParameters() throws SQLException, Exception{
		//Update the list of input parameters
		//First read them from the DB and compare

		ArrayList parametersFromDB = new ArrayList(50);
		Connection con = null;
		try{
			con = getConnection();
			String query = "SELECT ParamID FROM InputParameters WHERE ServiceID = ? ORDER BY Ordered";
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = con.prepareStatement(query);
				stmt.setInt(1,service.id);
				rs = stmt.executeQuery();
				while (rs.next()) {
					parametersFromDB.add(ParameterDescriptor.getParamDescriptor(con,rs.getInt(1),true));
				}
			}
			finally{
				try{
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
				}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
			}
			//now compare
			if (!service.inputParameters.equals(parametersFromDB)) {
				query = "DELETE FROM InputParameters WHERE ServiceID = ? ";
				stmt = null;
				try {
					stmt = con.prepareStatement(query);
					stmt.setInt(1, service.id);
					stmt.executeUpdate();
				}
				finally{
					try{
						if (stmt != null) stmt.close();
					}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
				}
				//now loop through the list of input parameters
				Iterator i = service.inputParameters.iterator();
				int inputParametersID;
				int count = 0;
				query = "INSERT INTO InputParameters VALUES ( ? , ? , ? , ? )";
				stmt = null;
				try {
					stmt = con.prepareStatement(query);
					while (i.hasNext()) {
						ParameterDescriptor current = (ParameterDescriptor)i.next();
						// storeParameter supplies the ParamID column, while the row's own ID comes
						// separately from InputParametersSequence.
						int paramID = service.storeParameter(con, current);
						inputParametersID = service.getValidID(con, "InputParameters", "InputParamID", "InputParametersSequence");
						// count is incremented before binding, so the Ordered column runs 1, 2, 3
						// in iteration order; the ORDER BY Ordered reads rely on that order.
						count++;
						stmt.setInt(1, inputParametersID);
						stmt.setInt(2, service.id);
						stmt.setInt(3, paramID);
						stmt.setInt(4, count);
						stmt.executeUpdate();
					}
				}
				finally{
					try{
						if (stmt != null) stmt.close();
					}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
				}
			}
		}
		finally{
			try{
				if (con != null) releaseConnection(con);
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}
	}


	/*
	 * This read the list of invoked services from the database for the current
	 * service. We need it so that we can effectively update the calledservices
	 * attached to this service only when they are actually modified.
	 */
	private ArrayList readServiceCalls() throws SQLException, Exception {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList serviceCallsFromDB = new ArrayList(50);
		try {
			con = getConnection();
			// Takes its own connection, so the stored calls it returns can be compared with
			// service.serviceCalls.
			stmt = con.prepareStatement("SELECT CallID,CalledID,Transactional FROM ServiceCalls WHERE ServiceID = ? ORDER BY Ordered");
			stmt.setInt(1, service.id);
			rs = stmt.executeQuery();
			while(rs.next()) {
				int theCallID = rs.getInt(1);
				String theCalledID = rs.getString(2);
				String transactional = rs.getString(3);
				// -1 marks a CalledID that is present but not numeric; such a row still goes to
				// getServiceCalledDescriptor with ID -1.
				int calledID = -1;
				try {
					calledID = Integer.parseInt(theCalledID);
				} catch (NumberFormatException nfe) {
				}//ignore - all calledIDs should be integers
				// A null CalledID is the marker row that ejbStore writes when a service's calls
				// are cleared. It turns the whole result into null and stops reading, even if
				// other rows were already collected.
				if (null == theCalledID) {
					serviceCallsFromDB = null;
					break;
				} else {
					serviceCallsFromDB.add(getServiceCalledDescriptor(con, theCallID, calledID, transactional));
				}
			}
			return serviceCallsFromDB;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}

			try {
				if (con != null)
					releaseConnection(con);
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
		}
	}


	/*
	 * Prior to calling this method, the service should have been added to the
	 * database but any called services should have been deleted from the
	 * database -- i.e. the ServiceBean calling this method should be in a
	 * transaction...
	 */
	private void storeCallServices() throws Exception {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			// Takes a connection of its own through getConnection rather than the one ejbStore
			// used for deleteCallServices.
			con = getConnection();
			Iterator i = service.serviceCalls.iterator();
			int count = 0;
			stmt = con.prepareStatement("INSERT INTO ServiceCalls VALUES ( ? , ? , ? , ? , ? )");
			while (i.hasNext()) {
				ServiceCallDescriptor current = (ServiceCallDescriptor) i.next();
				// If the called service cannot be resolved, the exception ends the loop and the
				// calls after it are not inserted.
				int calledID = current.getIDFromName(con);
				int callID = service.getValidID(con, "ServiceCalls", "CallID",
				        "ServicesCallSequence");
				// Uses the same 1-based ordering as input parameters. Transactional is stored as
				// "1" or "0", and getServiceCalledDescriptor reads null back as "1".
				count++;
				stmt.setInt(1, callID);
				stmt.setInt(2, service.id);
				stmt.setInt(3, calledID);
				stmt.setInt(4, count);
				if (current.transactional)
					stmt.setString(5, "1");
				else
					stmt.setString(5, "0");
				stmt.executeUpdate();
				// The call's parameters are stored against the callID just generated for this row.
				service.storeCallParameters(con, callID, current.callParameters);
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
			try {
				if (con != null)
					releaseConnection(con);
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
		}
	}


	// Set methods

	public void setService (ServiceDescriptor s) throws BadDataException{
		// isDirty is set before the name check, so a rejected descriptor still marks the bean
		// dirty while service keeps its old value.
		isDirty = true;
		if (null == s.name)
			throw new BadDataException(MsgHandler.getString("246",
					"A service may not have a null name"));
		service = s;
	}//setService

	// get service
	public ServiceDescriptor getService() {
		return service;
	}//getService

	// Get the calling tree
	public ArrayList getCallingTree() {
		return callingTree;
	}

	// Set the calling tree
	public void setCallingTree(ArrayList callingTree) throws BadDataException{
		isDirty = true;
		this.callingTree = callingTree;
	}

	// set method to change mode
	public void changeMode(int mode) throws BadDataException{
		// Only mode 0 is accepted, and service must already be set. As in setService, a rejected
		// call still sets isDirty.
		isDirty = true;
		if (mode != 0) {
			throw new BadDataException(MsgHandler.getString("247",
					"only mode 0 is allowed"));
		} else
			service.mode = mode;
	}//changeMode

	/**
	 * Renames the service in memory after checking the database for a clash; ejbStore persists the
	 * new name. Any existing row with the target name and namespace rejects the call, including
	 * this service's own row, so renaming to the current name fails. A null namespace becomes
	 * "GLOBAL", as in ejbCreate and ejbFindByName.
	 */
	public void changeName(String name, String namespace)
			throws SQLException, BadDataException, Exception {
		isDirty = true;
		if (null == name) {
			throw new BadDataException(MsgHandler.getString(
					"248", "The service name cannot be null"));
		}

		if (null == namespace)
			namespace = "GLOBAL";

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement("SELECT ServiceID FROM Services WHERE Name= ? AND Namespace= ? ");
			stmt.setString(1, name);
			stmt.setString(2, namespace);
			rs = stmt.executeQuery();
			if (rs.next()) {
				String msg = MessageFormat.format(MsgHandler.getString("212",
						"There is already a service called {0}.{1}"),
						namespace, name);
				throw new BadDataException(msg);
			}
			// Assigned only after the query found no row, so an exception leaves name and
			// namespace unchanged.
			service.name = name;
			service.namespace = namespace;
		} finally {

			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
			try {
				if (con != null)
					releaseConnection(con);
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
		}
	}

	// sets status to active/inactive based on the boolean
	public void enable(boolean status) throws BadDataException{
		isDirty = true;
		// true stores 1 and false stores 0. This overwrites INVALIDATED, so enabling or disabling
		// lets ejbStore manage the called services again.
		service.status.value= status ? 1 : 0;
	}

	// set status to inconsistent
	public void invalidate() throws BadDataException{
		isDirty = true;
		// INVALIDATED makes ejbStore leave the called services alone and stops calling-tree expansion
		// below this service.
		service.status.value=INVALIDATED;
	}

	// set method to change description
	public void changeDescription(String description) throws BadDataException{
		isDirty = true;
		service.description = description;
	}

	// set method to change InputParameters
	public void changeInputParameters(ArrayList params) throws BadDataException{
		isDirty = true;
		// A null or empty list is rejected and the previous list is kept.
		if(null != params && !params.isEmpty()) {
			service.inputParameters = params;
		}else
			throw new BadDataException(MsgHandler.getString("249",
					"The list of input parameters cannot be empty"));
	}

	// set method for changing serviceCalls
	public void changeCallingServices(ArrayList calls) throws BadDataException{
		// ejbStore treats null and an empty list alike as having no calls.
		isDirty = true;
		//this will set the calledservices to the given arraylist (which
		// is currently NOT an error if it's null or empty)
		service.serviceCalls = calls;
	}

	/**
	 * Returns every call reachable from service ID in depth-first order, each call followed by the
	 * calls beneath it. Example: if 1 calls 2 then 3, and 2 calls 4, the tree for 1 is [2, 4, 3].
	 * The caller keeps con; it is not closed here.
	 */
	public static ArrayList getCallingTree(Connection con, int ID) throws SQLException, Exception{
		ArrayList result = new ArrayList(100);
		getCallingTreeAux(con,ID,result);
		return result;
	}

	public static void getCallingTreeAux(Connection con, int ID, ArrayList tree) throws SQLException, Exception {
		ServiceCallDescriptor newElement;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//read direct calling tree
		Vector tuples = new Vector(100);
		try{
			stmt = con.prepareStatement("SELECT CalledID,CallID FROM ServiceCalls WHERE ServiceID = ? ORDER BY ordered");
			stmt.setInt(1,ID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int[] temp = new int[2];
				temp[0] = rs.getInt(1);
				temp[1] = rs.getInt(2);
				tuples.addElement(temp);
			}
		}finally{
			try{
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}
		for (int i = 0; i < tuples.size(); i++) {
			int[] IDs = (int[])tuples.elementAt(i);
			try{
				// An exception for one call drops the rest of that call's handling, including its
				// subtree, and the loop goes on to the next call; the method itself does not fail.
				newElement = new ServiceCallDescriptor(con,IDs[0],IDs[1]);
				tree.add(newElement);
				//if not atomic and not inconsistent
				if (!newElement.atomic &&
						newElement.status.value != INVALIDATED) {
					// Recursion descends only into calls that are neither atomic nor INVALIDATED,
					// so an atomic service ends its branch.
					ArrayList temp = getCallingTree(con,IDs[0]);
					Iterator it = temp.iterator();
					while (it.hasNext()) {
						tree.add((ServiceCallDescriptor)it.next());
					}
				}
			}catch (Exception ignore){}
		}
		return;
	}


	// EJB implementation.
	public void ejbActivate() {
		return;
	}


	/**
	 * Replaces service and callingTree with the stored state of the row that primaryKey names,
	 * using one connection for all reads. It reads the Services row, then the input parameters and
	 * calls in Ordered sequence, then the calling tree. A missing row throws before service is
	 * touched, and isDirty is cleared only when everything succeeds.
	 */
	public void ejbLoad() throws SQLException, Exception {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{

			con = getConnection();
			String name = null;
			String namespace= null;
			String description = null;
			int mode = 0;
			ArrayList inPars = new ArrayList(100);
			ArrayList seCalls = new ArrayList(50);
			ServiceStatusDescriptor enabled = ServiceStatusDescriptor.defaultValue();
			int plugInID = 0;

			ServiceKey key = primaryKey;
			int found = 0;
			try {
				stmt = con.prepareStatement("SELECT name, description, enabled, namespace, execmode, PLUGINID FROM Services WHERE ServiceID = ? ");
				stmt.setInt(1, key.id);
				rs = stmt.executeQuery();
				if (rs.next()) {
					found = 1;
					name = rs.getString(1);
					description = rs.getString(2);
					enabled = new ServiceStatusDescriptor(rs.getString(3));
					namespace = rs.getString(4);
					mode = rs.getInt(5);
					plugInID = rs.getInt(6);
				}
			}
			finally{
				try{
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
				}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
			}

			if (found == 0) {
				String msg = MessageFormat.format(MsgHandler.getString("250",
						"In ejbLoad could not find service with id {0}"),
						Integer.toString(key.id));
				throw new Exception(msg);
			}

			//read input parameters
			try{
				stmt = con.prepareStatement("SELECT ParamID FROM InputParameters WHERE ServiceID = ? ORDER BY Ordered");
				stmt.setInt(1,key.id);
				rs = stmt.executeQuery();
				while (rs.next()) {
					inPars.add(ParameterDescriptor.getParamDescriptor(con,rs.getInt(1),true));
				}
			}finally{
				try{
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
				}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
			}

			//read called services
			try{
				stmt = con.prepareStatement("SELECT CallID,CalledID,Transactional FROM ServiceCalls WHERE ServiceID = ? ORDER BY Ordered");
				stmt.setInt(1, key.id);
				rs = stmt.executeQuery();
				while(rs.next()) {
					int theCallID = rs.getInt(1);
					String theCalledID = rs.getString(2);
					String transactional = rs.getString(3);
					int calledID = -1;
					try {
						calledID = Integer.parseInt(theCalledID);
					} catch (NumberFormatException nfe) {
					}//ignore - all calledIDs should be integers
					// Same marker rule as readServiceCalls: seCalls becomes null, the descriptor
					// keeps that null, and callingTree is left empty below.
					if (null == theCalledID) {
						seCalls = null;
						break;
					} else {
						seCalls.add(getServiceCalledDescriptor(con, theCallID, calledID, transactional));
					}
				}
			}finally{
				try{
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
				}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
			}
			service = new ServiceDescriptor(key.id,name,namespace,description,mode,inPars,seCalls,enabled,plugInID);

			//now build the calling tree
			if (null == seCalls || 0 == seCalls.size() || enabled.value == INVALIDATED) {//for atomic services
				callingTree = new ArrayList();
			} else {
				callingTree = getCallingTree(con, key.id);
			}
		}finally{
			try{
				if (con != null) releaseConnection(con);
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}
		isDirty = false;
		return;
	}

	/**
	 * Builds one call's descriptor from the called service's Services row and the CallParameters
	 * rows of that call. It throws if the called service has no row.
	 */
	private ServiceCallDescriptor getServiceCalledDescriptor(Connection con,
	        int theCallID,
	        int calledID,
	        String transactional) throws SQLException,
	        Exception {
		ServiceCallDescriptor result;
		int ID = calledID;
		int mode = 1;
		String name= null;
		String namespace= null;
		String description = null;
		ServiceStatusDescriptor enabled = ServiceStatusDescriptor.defaultValue();
		int mode2 = 0;
		ArrayList inPars = new ArrayList(50);
		boolean atomic = true;
		boolean transact;

		// Only an explicit value other than "1" means non-transactional: null or "1" gives true,
		// and "0" gives false.
		if (null != transactional && !transactional.equals("1"))
			transact = false;
		else
			transact = true;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int found = 0;
		try {
			stmt= con.prepareStatement("SELECT name, description, namespace, enabled, execmode FROM Services WHERE ServiceID = ? ");
			stmt.setInt(1,calledID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				found = 1;
				name = rs.getString(1);
				description = rs.getString(2);
				namespace = rs.getString(3);
				enabled = new ServiceStatusDescriptor(rs.getString(4));
				mode2 = rs.getInt(5);
			}
		} finally {
			try{
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}

		if (found == 0) {
			String msg = MessageFormat.format(MsgHandler.getString("251",
					"In getServiceCalledDescriptor, could not find service with id {0}"),
					Integer.toString(calledID));
			throw new Exception(msg);
		}

		ResultSet rs2 = null;
		PreparedStatement stmt2 = null;
		// Later in this block, an INVALIDATED called service is marked non-atomic without a query;
		// otherwise ServiceCallDescriptor.isServiceAtomic decides.
		try {
			//find the right call parameters
			stmt2 = con.prepareStatement("SELECT ParamID,Required FROM CallParameters WHERE CallID = ? ORDER BY Ordered");
			stmt2.setInt(1,theCallID);
			rs2 = stmt2.executeQuery();
			while(rs2.next()) {
				// Required follows the same rule: null or "1" makes a required parameter, and any
				// other value an optional one.
				if(null != rs2.getString(2) && !rs2.getString(2).equals("1"))//check whether required or not
					inPars.add(ParameterDescriptor.getParamDescriptor(con, rs2.getInt(1),false));
				else
					inPars.add(ParameterDescriptor.getParamDescriptor(con, rs2.getInt(1), true));
			}
			//check whether the calledservice is atomic or not
			if (enabled.value == INVALIDATED)
				atomic = false;
			else
				atomic = ServiceCallDescriptor.isServiceAtomic(con,ID);
		}finally{
			try{
				if (rs2 != null) rs2.close();
				if (stmt2 != null) stmt2.close();
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}
		result = new ServiceCallDescriptor(ID,name,namespace,description,inPars,mode2,transact,atomic);
		return result;
	}

	/**
	 * Deletes the row that primaryKey names, so primaryKey must be set. The update count is
	 * ignored, so an absent row raises no error here.
	 */
	public void ejbRemove() throws SQLException, Exception {
		ServiceKey key = primaryKey;
		Connection con = null;
		PreparedStatement stmt = null;
		try{
			con = getConnection();
			stmt = con.prepareStatement("DELETE FROM Services WHERE ServiceID = ? ");
			// The schema's foreign keys delete the task's parameters and calls, and the calls to it.
			stmt.setInt(1, key.id);
			stmt.executeUpdate();
		}finally{
			try{
				if (stmt != null) stmt.close();
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
			try{
				if (con != null) releaseConnection(con);
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}
		return;
	}

	/**
	 * Writes service back only when isDirty is true. It updates the Services row by service.id,
	 * not by primaryKey, then the input parameters. Unless the service is INVALIDATED, it then
	 * updates the called services, rewriting them only when they differ from the stored list.
	 */
	public void ejbStore() throws SQLException, Exception {
		if (!isDirty)
			return;

		Connection con = null;
		try {
			con = getConnection();
			PreparedStatement stmt = null;
			int result = 0;
			try {
				stmt = con.prepareStatement("UPDATE Services SET name = ? , description = ? , enabled = ? , namespace = ? , execmode = ? WHERE serviceID = ? ");
				stmt.setString(1, service.name);
				stmt.setString(2, service.description);
				stmt.setString(3, service.status.toString());
				stmt.setString(4, service.namespace);
				stmt.setInt(5, service.mode);
				stmt.setInt(6, service.id);
				result = stmt.executeUpdate();
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException ignoreCloseSQLException) {/*
				                                                 * ignore - no
				                                                 * meaningful
				                                                 * handling possible
				                                                 */
				}
			}
			// Zero updated rows means no Services row carries service.id, for example when the
			// descriptor was never created.
			if (result == 0) {
				String msg = MessageFormat.format(MsgHandler.getString("252",
						"Failed to store row for serviceID {0}"),
						Integer.toString(service.id));
				throw new Exception(msg);
			}
			//call private method to store input parameters
			updateInputParameters();

			//if service is inconsistent now then do not mess with called services
			if (service.status.value == INVALIDATED) {
				isDirty = false;
				return;
			}

			//IF called services are different to those stored in the DB,
			//THEN delete the called services from the DB and replace
			//with the new ones.

			ArrayList dbCalls = readServiceCalls();
			// Null and empty count alike on each side, and a null dbCalls comes from the marker
			// row. If both sides are empty, nothing is written; if exactly one is, the calls
			// differ; if both hold calls, List.equals compares them in order.
			boolean noCallsInMemory = (null == service.serviceCalls || service.serviceCalls.isEmpty());
			boolean noCallsInDatabase = (null == dbCalls || dbCalls.isEmpty());
			boolean different = false;
			if (noCallsInMemory && noCallsInDatabase){
			}else if (noCallsInMemory || noCallsInDatabase){
				different = true;
			} else {
				//check that they are equal
				different = (!service.serviceCalls.equals(dbCalls));
			}

			if (different) {
				//only thing is to delete and restore
				ServiceCallDescriptor.deleteCallServices(con, service.id);
				// Reached when calls are stored but none are in memory. After the delete, one
				// marker row is written with a null CalledID, Ordered 1 and Transactional "1", so
				// later reads return null calls. When memory holds calls, storeCallServices
				// inserts them instead, even if the stored side was the marker.
				if (null != dbCalls && (null == service.serviceCalls || service.serviceCalls.size() == 0)) {
					PreparedStatement stmt2 = null;
					try {
						int callID = service.getValidID(con, "ServiceCalls",
						        "CallID",
						        "ServicesCallSequence");
						stmt2 = con.prepareStatement("INSERT INTO ServiceCalls VALUES ( ? , ? , ? , ? , ? )");
						stmt2.setInt(1, callID);
						stmt2.setInt(2, service.id);
						stmt2.setNull(3, java.sql.Types.INTEGER);
						stmt2.setInt(4, 1);
						stmt2.setString(5, "1");
						stmt2.executeUpdate();
					} finally {
						try {
							if (stmt2 != null)
								stmt2.close();
						} catch (SQLException ignoreCloseSQLException) {/*
						                                                 * ignore
						                                                 * -
						                                                 * no
						                                                 * meaningful
						                                                 * handling
						                                                 * possible
						                                                 */
						}
					}
				} else
					storeCallServices();
			}
		}//end try
		finally {
			try {
				if (con != null)
					releaseConnection(con);
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
		}
		// Reached only without an exception; the INVALIDATED path clears isDirty on its own early
		// return.
		isDirty = false;
	}

	/**
	 * Adds a new service to the database.
	 */
	public ServiceKey ejbCreate(ServiceDescriptor service) throws Exception{
		// A null name or null parameter list is rejected before any connection opens; an empty
		// parameter list is accepted here, unlike in changeInputParameters.
		if(service.name == null)
			throw new Exception(MsgHandler.getString("253",
					"Service name cannot be null."));
		if(service.inputParameters== null)
			throw new Exception(MsgHandler.getString("254",
					"The input parameters list cannot be null."));

		Connection con = null;
		try {
			con = getConnection();
			// first check that all the called services exist, skipped if not
			if (null != service.serviceCalls) {
				// Every call must resolve to an existing service, and the first that does not
				// aborts creation before an ID is allocated.
				for (Iterator i = service.serviceCalls.iterator(); i.hasNext();) {
					ServiceCallDescriptor callThis = (ServiceCallDescriptor) i.next();
					try {
						callThis.getIDFromName(con);
					} catch (Exception e) {
						String msg = MessageFormat.format(MsgHandler.getString(
								"255", "Exception while storing service {0}.  Called service {1} not found"), 
								service.name, callThis.name);
						throw new Exception(msg);
					}
				}
			}
			// The caller's descriptor is changed in place: the namespace gets its default here and
			// the id is set below.
			if (service.namespace==null)
				service.namespace="GLOBAL";
			int newid =
			        service.getValidID(con, "Services", "ServiceID",
			                "ServiceIDSequence");
			// The ID is set before store so that the inserted rows carry it. primaryKey is not
			// set, so setPrimaryKey with the returned key must come before ejbLoad or ejbRemove on
			// this bean.
			service.id = newid;
			service.store(con);
			this.service = service;
			return new ServiceKey(newid);
		}finally {
			try {
				releaseConnection(con);
			} catch (Exception ignoreException) {
				// ignore because we are not interested.
			}
		}
	}


	/**
	 * Exactly one matching row yields its key; no row or several rows throw. Example: two rows
	 * named X in GLOBAL give count 2 and the "more than one" error. A null namespace defaults to
	 * "GLOBAL".
	 */
	public ServiceKey ejbFindByName(String p_name, String p_namespace)throws SQLException, Exception{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (null == p_namespace)
				p_namespace = "GLOBAL";
			con = getConnection();
			stmt = con.prepareStatement("SELECT ServiceID FROM Services WHERE Name= ? AND Namespace= ? ");
			stmt.setString(1, p_name);
			stmt.setString(2, p_namespace);
			rs = stmt.executeQuery();
			int count = 0;
			int ID = 0;
			while(rs.next()) {
				count++;
				ID = rs.getInt(1);
			}
			if (0 == count) {
				String msg = MessageFormat.format(MsgHandler.getString("256",
						"Unable to find task {0} with namespace {1}"), p_name, p_namespace);
				throw new Exception(msg);
			}
			if (1 < count) {
				String msg = MessageFormat.format(MsgHandler.getString("257",
						"Found more than one task {0} with namespace {1}"), p_name, p_namespace);
				throw new Exception(msg);
			}
			ServiceKey key = new ServiceKey(ID);
			return key;
		}finally{
			try{
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
			try{
				if (con != null) releaseConnection(con);
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}
	}

	/**
	 * Only checks existence: it returns the same key object when a row has that ID, and otherwise
	 * throws after closing its resources.
	 */
	public ServiceKey ejbFindByPrimaryKey(ServiceKey theKey)throws SQLException, Exception{
		PreparedStatement stmt = null;
		int thisID=0;
		boolean found;
		Connection con = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement("SELECT ServiceID FROM Services WHERE ServiceID = ? ");
			stmt.setInt(1, theKey.id);
			rs = stmt.executeQuery();
			found = rs.next();
		}finally{
			try{
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
			try{
				if (con != null) releaseConnection(con);
			}catch(SQLException ignoreCloseSQLException){/*ignore - no meaningful handling possible*/}
		}
		if (!found) {
			String msg = MessageFormat.format(MsgHandler.getString("258",
					"Did not find row for id {0}"), Integer.toString(theKey.id));
			throw new Exception(msg);
		} else
			return theKey;
	}

	/**
	 * Keys of all services, in whatever order the database returns them, since the query has no
	 * ORDER BY.
	 */
	private Collection ejbFindAll() throws SQLException, Exception {
		Collection result = new LinkedList();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement("SELECT ServiceID FROM Services");
			rs = stmt.executeQuery();
			while (rs.next()) {
				int ID = rs.getInt(1);
				result.add(new ServiceKey(ID));
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
			try {
				if (con != null)
					releaseConnection(con);
			} catch (SQLException ignoreCloseSQLException) {/*
			                                                 * ignore - no
			                                                 * meaningful
			                                                 * handling possible
			                                                 */
			}
		}
		return result;
	}

	/**
	 * Copies the blob's stream into a byte array in 1024-byte chunks. A null blob gives null, and
	 * an IOException while reading also gives null. Example: a 2500-byte blob reads 1024, 1024 and
	 * 452 bytes, then read returns -1 and the loop ends.
	 */
	public static byte[] getByteArrayFromBlob(Blob blob) throws SQLException {
		byte[] ret = null;
		if (null != blob) {
			InputStream is = null;
			ByteArrayOutputStream baos = null;
			try {
				is = blob.getBinaryStream();
				baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = is.read(buffer)) > 0) {
					baos.write(buffer, 0, bytesRead);
				}
				ret = baos.toByteArray();
			} catch(IOException ex) {
				// Problem reading the byte array from the Blob.
			} finally {
				try {
					if(is!=null){
						is.close();
					}
					if(baos!=null){
						baos.close();
					}
				}
				catch(IOException e){
					//no meaningful handling possible
				}
			}
		}
		return ret;
	}


	/**
	 * Loads this bean in place and returns it, overwriting its previous state. primaryKey is set
	 * before ejbLoad, so if the load fails the new key stays set.
	 */
	public ServiceBean findByName(String name, String namespace) throws SQLException, Exception{
		primaryKey = this.ejbFindByName(name, namespace);
		// DB retrieval
		this.ejbLoad();
		return this;
	}

	public ServiceBean findByPrimaryKey(ServiceKey key) throws SQLException, Exception{

		// The existence check throws before primaryKey changes, so a missing ID leaves the bean's
		// key as it was.
		this.ejbFindByPrimaryKey(key);
		primaryKey = key;

		// DB retrieval
		this.ejbLoad();
		return this;
	}

	public Collection findAll() throws SQLException, Exception{

		// ejbFindAll goes through getConnection, so a JNDI-resolved dataSource is cached by now
		// and each bean below gets the same one.
		Collection keys = this.ejbFindAll();
		Collection services = new LinkedList();

		ServiceBean bean = null;

		for (Iterator it = keys.iterator() ; it.hasNext(); ) {
			ServiceKey key = (ServiceKey)it.next();
			bean = new ServiceBean(dataSource);
			bean.setPrimaryKey(key);
			// Each service is loaded on its own connections. One failing load aborts findAll and
			// discards the beans already loaded.
			bean.ejbLoad();
			services.add(bean);
		}
		return services;

	}

	/**
	 * Plain assignment with no existence check; a missing row shows up only later, in ejbLoad.
	 */
	public void setPrimaryKey(ServiceKey key) {
		primaryKey = key;
	}

}//ServiceBean
