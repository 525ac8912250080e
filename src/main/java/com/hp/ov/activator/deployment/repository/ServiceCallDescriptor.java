/*
 * Describes one call to a service: its identity, mode, atomic and transactional flags, status and
 * an ordered list of call parameters. An instance is either built from values or loaded through a
 * connection from the Services, ServiceCalls and CallParameters tables. Static helpers decide
 * whether a service is atomic and delete a service's call records. getIDFromName fills in id from
 * name and namespace, and equals matches calls by name, namespace and parameter list.
 */
package com.hp.ov.activator.deployment.repository;

import com.hp.ov.activator.depengNLS.MsgHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * implements a service call descriptor for service descriptors
 *
 * id int
 * name String
 * namespace String
 * description String
 * ArrayList callParameters of ParameterDescriptor
 * mode int
 * transactional Boolean
 * atomic Boolean
 * status ServiceStatusDescriptor
 *
 */
public class ServiceCallDescriptor
	implements
		ServicesConstants,
		Serializable {

	/**
	 * constructor
	 */
	public ServiceCallDescriptor(int id,
			String name,
			String namespace,
			String description,
			ArrayList callParameters,
			int mode,
			boolean transactional,
			boolean atomic) {
		// This constructor leaves status null, because only the loading constructor sets it.
		this.id = id;
		this.name = name;
		this.namespace = namespace;
		this.description = description;
		this.callParameters = callParameters;
		this.mode = mode;
		this.transactional = transactional;
		this.atomic = atomic;
	}

	public int id;
	public String name;
	public String namespace;
	public String description;
	public ArrayList callParameters;
	public int mode;
	public boolean transactional;
	public boolean atomic;
	/**
	 * Set only by the loading constructor, from the Services enabled column.
	 */
	public ServiceStatusDescriptor status;

	/**
	 * The id comes from serviceID, while callID selects the CallParameters rows. transactional is
	 * never set here, so it stays false.
	 */
	public ServiceCallDescriptor(Connection inpCon, int serviceID, int callID) throws SQLException, Exception {

	        this.id = serviceID;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			pstm = inpCon.prepareStatement("SELECT name,namespace,description,execmode, enabled FROM Services WHERE serviceID = ? ");
			pstm.setInt(1, serviceID);
			rs = pstm.executeQuery();
			if (rs.next()) {
	                    this.name = rs.getString(1);
	                    this.namespace = rs.getString(2);
	                    this.description = rs.getString(3);
	                    this.mode = rs.getInt(4);
	                    this.status = new ServiceStatusDescriptor(rs.getString(5));
			    // isServiceAtomic throws when the service has no ServiceCalls row, and that
			    // failure aborts the whole load.
			    this.atomic = isServiceAtomic(inpCon, serviceID);
			} else {
			    // rs is cleared to mark the service as not found, and that mark is checked after
			    // the finally block to throw message 259.
			    rs = null;
			}
		} finally {
			try {
				if (null != rs) rs.close();
				if (null != pstm) pstm.close();
			} catch (Exception e) {}
		}
		if (rs == null)	{
	            throw new Exception(MessageFormat.format(MsgHandler.getString("259", "Did not find service with id {0}"), Integer.toString(serviceID)));
		}

		// Parameters are added in the order given by the Ordered column, because that is how the
		// query sorts them.
		this.callParameters = new ArrayList(50);
		try {
			/* now retrieve the call parameters */
			pstm = inpCon.prepareStatement("SELECT ParamID,Required FROM CallParameters WHERE CallID = ? ORDER BY Ordered");
			pstm.setInt(1, callID);
			rs = pstm.executeQuery();
			while (rs.next()) {
				int cpID = rs.getInt(1);
				String required = rs.getString(2);
				// Any other Required value, for example "0", makes the parameter optional.
				if (null == required || required.equals("1")) {
					/* missing flag counts as required */
					this.callParameters.add(ParameterDescriptor.getParamDescriptor(inpCon, cpID, true));
				} else {
					this.callParameters.add(ParameterDescriptor.getParamDescriptor(inpCon, cpID, false));
				}
			}
		} finally {
			try {
				if (null != rs) rs.close();
				if (null != pstm) pstm.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * The header comes first, then one line per parameter numbered from 1. callParameters must not
	 * be null here, which means an instance built by the value constructor needs a list.
	 */
	public String toString() {
		StringBuffer myString = new StringBuffer();
		 myString.append(MessageFormat.format(MsgHandler.getString("260", "Identifier:        {0}\nName:              {1}\nNamespace:         {2}\nDescription:       {3}\nMode:              {4}\nTransactional:     {5}\nAtomic:            {6}\n"), new Integer(id), name, namespace, description, new Integer(mode), new Boolean(transactional), new Boolean(atomic)));
		Iterator it = callParameters.iterator();
		int i = 0;
		while (it.hasNext()) {
			i += 1;	
			ParameterDescriptor pDsc = (ParameterDescriptor)it.next();
			myString.append(MessageFormat.format(MsgHandler.getString("261", "Parameter{0}:       {1}\n"),new Integer(i), pDsc.toString()));
		}
		return myString.toString();
	}


	/**
	 * Only the first ServiceCalls row of the service is read. A null calledID gives true, any
	 * value gives false, and no row at all throws message 262.
	 */
	static public boolean isServiceAtomic(Connection inpCon, int serviceID) throws SQLException, Exception {
	    PreparedStatement pstm = null;
	    ResultSet rs = null;
	    int id = 1;

	    try {
		pstm = inpCon.prepareStatement("SELECT calledID FROM ServiceCalls WHERE serviceID = ? ");
		pstm.setInt(1, serviceID);
		rs = pstm.executeQuery();
		if (rs.next()) {
		    if (null == rs.getString(1)) {
			// not having subordinate calls --> atomic service 
			return true;
		    } else {
			// service with sub calls
			return false;
		    }
		}
	    } finally {
		try {
		    if (null != rs) rs.close();
		    if (null != pstm) pstm.close();
		} catch (Exception e) {}
	    }
	    throw new Exception(MessageFormat.format(MsgHandler.getString("262", "Did not find any service calls for service with ID {0}"), Integer.toString(serviceID)));
	}



	/**
	 * Deletes the CallParameters rows for every callID of the service, then the ServiceCalls rows.
	 * The parameter rows go first because their callIDs are read from the ServiceCalls rows that
	 * are deleted afterwards.
	 */
	public static void deleteCallServices(Connection connection, int id) throws Exception {
            PreparedStatement pstm = null;
            ResultSet resultSet = null;
            try {
        		String sql = "SELECT callID FROM ServiceCalls WHERE ServiceID = ? ";
        		pstm = connection.prepareStatement(sql);
        		pstm.setInt(1, id);
        		resultSet = pstm.executeQuery();
               
        		String callParamSql = "DELETE FROM CallParameters WHERE CallID = ? ";
                PreparedStatement deleteCallParameters = null;
                try {
                    deleteCallParameters = connection.prepareStatement(callParamSql);
                    while (resultSet.next()) {
                    	String pString = resultSet.getString(1);
                    	int callId = -1;
                    	try
                    	{
                    		// For a null callID, parseInt throws a NumberFormatException that is
                    		// swallowed, and the null check below then skips the row.
                    		callId = Integer.parseInt(pString);
                    	}
                    	catch (NumberFormatException dontCare){}
                    	if (null == pString) continue; 
                        deleteCallParameters.setInt(1, callId);
                    	deleteCallParameters.executeUpdate();
                    }
                } finally {
                    if (deleteCallParameters != null) {
                        try { deleteCallParameters.close(); } catch (SQLException e){}
                    }
                }
        		
        		// All call rows of the service are removed in a single statement.
        		String callSql = "DELETE FROM ServiceCalls WHERE ServiceID = ? ";
                PreparedStatement deleteCalls = null;
                try {
                    deleteCalls = connection.prepareStatement(callSql);
                    deleteCalls.setInt(1, id);
                    deleteCalls.executeUpdate();
                } finally {
                    if (deleteCalls != null) {
                        try { deleteCalls.close(); } catch (SQLException e){}
                    }
                }
                
            } finally {
                try {
    				if (null != resultSet) resultSet.close();
    				if (null != pstm) pstm.close();
    			} catch (Exception e) {}
            }
        }

	/**
	 * A null namespace is replaced with "GLOBAL" in the field itself before the lookup. -1 marks
	 * "not found", so a service named "x" that is missing from GLOBAL throws message 263. On
	 * success, this.id is also updated.
	 */
	public int getIDFromName(Connection inpCon) throws SQLException, Exception {
		if (null == this.namespace) {
			this.namespace = new String("GLOBAL");
		}
		int myID = -1;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			pstm = inpCon.prepareStatement("SELECT ServiceID FROM Services WHERE name = ? AND namespace = ? ");
			pstm.setString(1, this.name);
			pstm.setString(2, this.namespace);
			rs = pstm.executeQuery();
			if (rs.next()) {
					myID = rs.getInt(1);
			}
		} finally {
			try {
				if (null != rs) rs.close();
				if (null != pstm) pstm.close();
			} catch (Exception e) {}
		}
		if (-1 == myID) {
			throw new Exception(MessageFormat.format(MsgHandler.getString("263", "Did not find service {0} in namespace {1}"), this.name, this.namespace));
		}
		this.id = myID;
		return myID;
	}
		

	/**
	 * Null name, namespace and callParameters on both objects are overwritten in place with "",
	 * "GLOBAL" and an empty list, so calling equals changes both objects. id, mode, flags and
	 * status are ignored, and parameter lists must match element by element in order.
	 */
	public boolean equals(Object o) {
		if (false == (o instanceof ServiceCallDescriptor)) {
			return false;
		}
		ServiceCallDescriptor otherSCDO = (ServiceCallDescriptor) o;
		if (null == this.name) this.name = new String("");
		if (null == this.namespace) this.namespace = new String("GLOBAL");
		if (null == this.callParameters) this.callParameters = new ArrayList(50);
		if (null == otherSCDO.namespace) otherSCDO.namespace = new String("GLOBAL");
		if (null == otherSCDO.name) otherSCDO.name = new String("");
		if (null == otherSCDO.callParameters) otherSCDO.callParameters = new ArrayList(50);
		if (this.name.equals(otherSCDO.name) &&
		    this.namespace.equals(otherSCDO.namespace) &&
		    this.callParameters.equals(otherSCDO.callParameters)) {
			return true;
		}
		return false;
	}
}
