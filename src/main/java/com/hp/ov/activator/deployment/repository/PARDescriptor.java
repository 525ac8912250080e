/*
 * Holds one plugin record of the PARPLUGIN table and moves it to and from the database through
 * JDBC. Equality, hashing and ordering use name, namespace and the three version numbers, while id
 * is the table key. store inserts a new row under a key chosen by getValidID, updatePlugin
 * rewrites the row keyed by id, and the static methods look up an id, load one or all plugins, or
 * delete a row. Database errors are rethrown as plain Exceptions whose messages come from the
 * localized message catalogue.
 */
package com.hp.ov.activator.deployment.repository;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.util.DBVendor;
import com.hp.ov.activator.util.db.Vendor;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

/**
 *	This is information about a plugin that is already in the repository.
 *	It is used to pass plugin information from the Repository to clients.
 */
public class PARDescriptor implements ServicesConstants, Serializable, Comparable {
	/*
	*	Instance variables
	*/
	public int id;
	public String name;
	public String namespace;
	public String description;
	/**
	 * Version triple; together with name and namespace it is all that equals, hashCode and
	 * compareTo look at.
	 */
	public int majorVersion, minorVersion, revision;
	/**
	 * Filled from TIMESTAMP by retrieve; store and updatePlugin ignore it and write the current
	 * time instead.
	 */
	public Date lastUpdated;
	/**
	 * Raw plugin archive bytes, written to and read from the PLUGIN_DATA column.
	 */
	public byte[] pluginData;
	/**
	 * Written as given by store and updatePlugin, without the null check that turns a null
	 * description or packagename into SQL NULL.
	 */
	public String classname;
	public String packagename;
	
	//Creates a new instance of PARDescriptor
	public PARDescriptor(int id, String name, String _namespace, String desc, 
		int majorVersion, int minorVersion, int revision, Date updated, byte[] pluginData, String classname, String packagename) {
		// Every argument is stored as given, so pluginData and lastUpdated refer to the caller's
		// objects.
		this.id = id;
		this.name = name;
		this.namespace = _namespace;
		this.description = desc;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.revision = revision;
		this.lastUpdated = updated;
		this.pluginData = pluginData;
		this.classname = classname;
		this.packagename = packagename;
	}

	/*
	*	Public instance methods
	*/
	public String toString() {
                StringBuffer strbuf = new StringBuffer();
                Object[] args = {new Integer(id), name, namespace, description,
					new Integer(majorVersion), new Integer(minorVersion), new Integer(revision), 
					classname, packagename};
                // Fills message 218 with id, name, namespace, description, the three version
                // numbers, class and package; lastUpdated and pluginData are left out.
                strbuf.append(MessageFormat.format(MsgHandler.getString("218", "Identifier:      {0}\nName:            {1}\nNamespace:       {2}\nDescription:     {3}\n"
                                                                                + "Major version:            {4}\nMinor version:          {5}\nRevision:      {6}\n"
                                                                                + "Class:     {7}\nPackage:     {8}"), args));
		return strbuf.toString();
        }

	public boolean equals(Object obj) {
    		// Two descriptors are equal when name, namespace and all three version numbers match;
    		// id, description, timestamp and data are ignored, so a stored and an unstored copy of
    		// the same version compare equal.
    		if (obj instanceof PARDescriptor) {
			PARDescriptor plugin = (PARDescriptor) obj;
			if ((this.name.equals(plugin.name)) && (this.namespace.equals(plugin.namespace)) && (this.majorVersion == plugin.majorVersion) &&
				(this.minorVersion == plugin.minorVersion) && (this.revision == plugin.revision))
				return true;
			else
				return false;
    		}
    		return false;
    	}

	/**
	 * From the same fields as equals.
	 */
	public int hashCode() {
		return Objects.hash(name, namespace, majorVersion, minorVersion, revision);
	}
	
	public int compareTo(Object obj) {
    		// Orders by the text "namespace.name_major.minor.revision", compared character by
    		// character, so version 1.10.0 sorts before 1.9.0 because '1' precedes '9'; an
    		// argument of another type fails the cast.
    		return (this.namespace + "." + this.name + "_" + this.majorVersion + "." +
			this.minorVersion + "." + this.revision).compareTo(
			((PARDescriptor)obj).namespace + "." + ((PARDescriptor)obj).name + "_" + 
			((PARDescriptor)obj).majorVersion + "." + ((PARDescriptor)obj).minorVersion + "." + 
			((PARDescriptor)obj).revision);
    	}
	
	/**
	 * Inserts this plugin as a new row and returns the key it was given; the field this.id itself
	 * is not changed.
	 */
	public int store(Connection con) throws Exception {
        	// stmt looks for a duplicate and stmt2 inserts; both, with the result set, are closed
        	// in the finally block.
        	PreparedStatement stmt = null, stmt2 = null;
        	ResultSet rt = null;
        	int ret = 0, id;

        	try {
            		// Any existing row with the same name and namespace blocks the insert,
            		// whatever its version.
            		stmt = con.prepareStatement("SELECT PLUGINID FROM PARPLUGIN WHERE NAME= ? AND NAMESPACE= ? ");
            		stmt.setString(1, name);
            		stmt.setString(2, namespace);
            		rt = stmt.executeQuery();

            		if (rt.next()) {
                		final String message = MessageFormat.format(MsgHandler.getString("219", "Plugin {0} is already in the database."), new Object[]{name});
                		// This rejection is caught below and rethrown inside message 220, so
                		// callers see it wrapped.
                		throw new Exception(message);
            		}

            		// The local id shadows the field; the key comes from PLUGINIDSequence,
            		// skipping values already used as PLUGINID.
            		id = getValidID(con, "PARPLUGIN", "PLUGINID", "PLUGINIDSequence");

            		// Now set up to start adding.
            		stmt2 = con.prepareStatement("INSERT INTO PARPLUGIN ( PLUGINID, NAME, NAMESPACE, MAJOR_VERSION, MINOR_VERSION, REVISION, TIMESTAMP, PLUGIN_DATA, DESCRIPTION, CLASSNAME, PACKAGENAME) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            		stmt2.setInt(1, id);
            		stmt2.setString(2, name);
            		stmt2.setString(3, namespace);
            		stmt2.setInt(4, majorVersion);
            		stmt2.setInt(5, minorVersion);
            		stmt2.setInt(6, revision);
            		// The row's timestamp is the moment of insertion, not lastUpdated.
            		stmt2.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            		DBUtils.setByteArrayStream(8, stmt2, pluginData);

            		// A null description, like a null package name below, is written as SQL NULL
            		// of type VARCHAR.
            		if (description != null) {
                		stmt2.setString(9, description);
            		} else {
                		stmt2.setNull(9, Types.VARCHAR);
            		}
            		stmt2.setString(10, classname);
			if (packagename != null) {
                		stmt2.setString(11, packagename);
            		} else {
                		stmt2.setNull(11, Types.VARCHAR);
            		}

            		// The update count is kept in ret, but the method returns the new key.
            		ret = stmt2.executeUpdate();
        	} catch (Exception e) {
            		final String message = MessageFormat.format(MsgHandler.getString("220", "Exception while adding the plugin: {0}"), new Object[]{e.toString()});
            		throw new Exception(message);
        	} finally {
            		// Errors while closing are swallowed so they cannot replace the result or the
            		// exception already being thrown.
            		try {
                		if (rt != null) rt.close();
                		if (stmt != null) stmt.close();
                		if (stmt2 != null) stmt2.close();
            		} catch (SQLException ignored) {
            		}
        	}
        	return id;
    	}

	
	/**
     	* This will always over-write the entry in the db with the current info in this
     	* PARDescriptor object.
     	* 
     	*/
    	public void updatePlugin(Connection con) throws Exception {
        	// Every column, including name and namespace, is overwritten on the row whose PLUGINID
        	// equals this.id; if no row has that id, nothing changes and no error is raised.
        	final String Q_UPDATE_PLUGIN = "UPDATE PARPLUGIN SET NAME=?, NAMESPACE=?, DESCRIPTION=?, " +
						"MAJOR_VERSION=?, MINOR_VERSION=?, REVISION=?, TIMESTAMP=?, PLUGIN_DATA=?, " +
						"CLASSNAME=?, PACKAGENAME=? WHERE PLUGINID=?";
        	PreparedStatement stmt = null;
    
        	try {
            		stmt = con.prepareStatement(Q_UPDATE_PLUGIN);
            		stmt.setString(1, name);
            		stmt.setString(2, namespace);
            		if (description != null) {
                		stmt.setString(3, description);
            		} else {
                		stmt.setNull(3, Types.VARCHAR);
            		}
            		stmt.setInt(4, majorVersion);
            		stmt.setInt(5, minorVersion);
            		stmt.setInt(6, revision);
            		// As in store, the timestamp is the current time rather than lastUpdated.
            		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            		DBUtils.setByteArrayStream(8, stmt, pluginData);
            		stmt.setString(9, classname);
			if (packagename != null) {
                		stmt.setString(10, packagename);
            		} else {
                		stmt.setNull(10, Types.VARCHAR);
            		}
            		stmt.setInt(11, id);
            		stmt.executeUpdate();
        	} catch (SQLException e) {
            		// Only SQLException is reworded into message 221; other exceptions propagate
            		// unchanged.
            		final String message = MessageFormat.format(MsgHandler.getString("221", "Exception in updating plugin: {0}.{1} : {2}"), new Object[]{namespace, name, e.getMessage()});
            		throw new Exception(message);
        	} finally {
            		if (stmt != null) {
                		stmt.close();
            		}
        	}
    	}	

	/**
     	* Retrieve the plugin ID based on Name and Namespace
     	*/
	public static int getIDFromName(Connection con, String name, String namespace) throws Exception {
        	// Matches on name and namespace only, so any version of the plugin yields its key.
        	final String Q_SELECT_PLUGINID = "SELECT PLUGINID FROM PARPLUGIN WHERE NAME=? AND NAMESPACE=?";
        	PreparedStatement stmt = null;
        	ResultSet rt = null;
        	// Stays -1 when no row matches; if several match, the first row the database returns
        	// is used.
        	int resultId = -1;
    
        	try {
            		stmt = con.prepareStatement(Q_SELECT_PLUGINID);
            		stmt.setString(1, name);
            		stmt.setString(2, namespace);
            		rt = stmt.executeQuery();

            		if (rt.next()) {
                		resultId = rt.getInt(1);
            		}
        	} catch (Exception e) {
            		// Every failure, not only SQL ones, is reworded into message 222.
            		final String message = MessageFormat.format(MsgHandler.getString("222", "Exception in retrieving plugin : {0}.{1} : {2}"), new Object[]{namespace, name, e.toString()});
            		throw new Exception(message);
        	} finally {
            		try {
                		if (rt != null) {
                    			rt.close();
                		} 
                		if (stmt != null) {
                    			stmt.close();
                		}
            		} catch (SQLException ignored) {
            		}
        	}
        	return resultId;
    	}

	/**
     	* Retrieve plugin from database based on the name, namespace and version.
     	*/
    	public static PARDescriptor retrieve(Connection con, String name, String namespace, int major, int minor, int revision) throws Exception {
        	// Needs an exact match on all five identifying fields; the result takes name,
        	// namespace and version from the arguments and the remaining fields from the row.
        	final String Q_SELECT_PLUGIN = "SELECT DESCRIPTION, PLUGINID, TIMESTAMP, PLUGIN_DATA, CLASSNAME, PACKAGENAME " +
				"FROM PARPLUGIN WHERE NAME=? AND NAMESPACE=? AND MAJOR_VERSION=? AND MINOR_VERSION=? AND REVISION=?";
        	PARDescriptor result = null;
        	PreparedStatement stmt = null;
        	ResultSet rt = null;
    
        	try {
            		stmt = con.prepareStatement(Q_SELECT_PLUGIN);
            		stmt.setString(1, name);
            		stmt.setString(2, namespace);
            		stmt.setInt(3, major);
            		stmt.setInt(4, minor);
            		stmt.setInt(5, revision);
            		rt = stmt.executeQuery();
    
            		// Get the result
            		if (rt.next()) {
            			int _id = rt.getInt("PLUGINID");
                		String _desc = rt.getString("DESCRIPTION");
                		// The stored timestamp is copied into a java.util.Date for lastUpdated.
                		Date date = new Date(rt.getTimestamp("TIMESTAMP").getTime());
                		// DBUtils reads the binary column into a byte array that becomes
                		// pluginData.
                		byte[] plugin = DBUtils.getByteArrayFromBinaryStream(rt.getBinaryStream("PLUGIN_DATA"));
                		String _class = rt.getString("CLASSNAME");
			        String _package = rt.getString("PACKAGENAME");
                		result = new PARDescriptor(_id, name, namespace, _desc, major, minor, revision, date, plugin, _class, _package);
            		} else { 
                		final String message = MessageFormat.format(MsgHandler.getString("223", "Unable to find plugin {0} in namespace {1} with version {2}.{3}.{4}"), new Object[]{name, namespace, major, minor, revision});
                		// A missing plugin throws a plain Exception, which the SQLException
                		// handler below does not catch, so message 223 reaches the caller as is.
                		throw new Exception(message);
            		}
        	} catch (SQLException e) {
            		final String message = MessageFormat.format(MsgHandler.getString("224", "Exception in retrieving plugin {0} in namespace {1} with version {2}.{3}.{4}: {5}"), new Object[]{name, namespace, major, minor, revision, e});
            		throw new Exception(message);
        	} finally {
            		try {
                		if (rt != null) {
                    			rt.close();
                		}
                		if (stmt != null) {
                    			stmt.close();
                		}
            		} catch (SQLException ignored) {
            		}
        	}
        	// Never null here, because the not-found case has already thrown.
        	return result;
    	}

	/**
    	* Given a table a key and a sequence name, this method will return the next
    	* available value for sequence that is to be used as a key for the table.
    	*
    	*/
    	public int getValidID(Connection con, String table, String keyColumn, String seqName) throws Exception {
    		// Draws sequence values until one is not already a key in the table. Integer.MAX_VALUE
    		// is never returned: a taken one recreates the sequence on the first try and drawing
    		// goes on; otherwise drawing it ends the loop, and the check after the loop throws.
    		int theSeq = -1;
        	PreparedStatement stmt = null;
        	ResultSet rt = null;

        	try {
            		// Limits recreating the sequence to at most once per call.
            		int tryNumber = 1;
            		//Loop through entire range of Integer and see if we find any key that is available to be used.
            		while (theSeq < Integer.MAX_VALUE) {
                		String sql_statement = null;

                		// Oracle reads the sequence through NEXTVAL from dual; any other vendor
                		// uses the nextval function.
                		if (DBVendor.getVendor() == Vendor.Oracle)
                    			sql_statement = "SELECT " + seqName + ".NEXTVAL FROM dual";
				else
                			sql_statement = "SELECT nextval('"+seqName+"')";

                		stmt = con.prepareStatement(sql_statement);
                		rt = stmt.executeQuery();
                		rt.next();
                		// Example: if the sequence yields 7 and the table already holds key 7, the
                		// loop draws again; a draw of 8 with no such row breaks out and 8 is
                		// returned.
                		theSeq = rt.getInt(1);
                		try {
                    			rt.close();
                    			stmt.close();
                		} catch (SQLException ignored) {
                		}
    
                		// Check whether the key is already in use
                		stmt = con.prepareStatement("SELECT * FROM " + table + " WHERE " + keyColumn + "= ? ");
                		stmt.setInt(1, theSeq);
                		rt = stmt.executeQuery();
    
                		// If not found that, we good.
                		if (!rt.next()) {
                    			// Breaking leaves this result set and statement open; the finally
                    			// block closes them.
                    			break;
                		}
    
                		try {
                    			rt.close();
                    			stmt.close();
               			} catch (SQLException ignored) {
                		}

                		// On the first try, a sequence at the max integer value is recreated to start again from 1.
                		if ((tryNumber == 1) && (theSeq == Integer.MAX_VALUE)) {
                    			stmt = con.prepareStatement("DROP SEQUENCE " + seqName);
                    			stmt.executeUpdate();
                    			try {
                        			stmt.close();
                    			} catch (SQLException ignored) {
                        		}
    
                        		stmt = con.prepareStatement("CREATE SEQUENCE " + seqName + " START WITH 1 " + "INCREMENT BY 1 NOMINVALUE NOMAXVALUE NOCYCLE CACHE 20 NOORDER" );
                    			stmt.executeUpdate();
                    			// Resetting theSeq to -1 keeps the loop condition true, so drawing
                    			// resumes from the fresh sequence, and tryNumber 2 prevents
                    			// another recreation.
                    			tryNumber = 2;
                    			theSeq = -1;
                    			try {
                        			stmt.close();
                    			} catch (SQLException ignored) {
                    			}
                		}
            		}
        
            		if (theSeq == Integer.MAX_VALUE) {
                		final String message = MessageFormat.format(MsgHandler.getString("225", "Maximum number of sequence {0} reached."), new Object[]{seqName});
                		throw new Exception(message);
            		}
               		return theSeq;
        	} catch (Exception e) {
            		// Every failure, including the maximum-reached one above, is wrapped again in
            		// message 226 naming table, sequence and key column.
            		final String message = MessageFormat.format(MsgHandler.getString("226", "Exception in getValidID. Table: {0}. Sequence: {1}. Key: {2}. Exception: {3}"), new Object[]{table, seqName, keyColumn, e.toString()});
            		throw new Exception(message);
        	} finally {
            		try {
                		if (rt != null) {
                    			rt.close();
                		}
                		if (stmt != null) {
                    			stmt.close();
                		}
            		} catch (SQLException ignored) {
            		}
       		}		
	}


	/**
     	* Retrieves all plugins from the database
     	*
     	*/
    	public static PARDescriptor[] retrieveAllPlugins(Connection con) throws Exception {
        	// Reads only the identifying columns, the key and the data; description, timestamp,
        	// class and package are left null in every result.
        	final String Q_RETRIEVE_ALL = "SELECT NAME, MAJOR_VERSION, MINOR_VERSION, REVISION, PLUGIN_DATA, NAMESPACE, PLUGINID FROM PARPLUGIN";
        	PreparedStatement stmt = null;
        	ResultSet rt = null;
        	PARDescriptor[] result = null;
    
        	try {
            		stmt = con.prepareStatement(Q_RETRIEVE_ALL);
            		rt = stmt.executeQuery();
            		// With no rows the method returns null, not an empty array.
            		if ((rt != null) && rt.next()) {
                		Vector v = new Vector();
                		// The do-while first takes the row already positioned by the check above,
                		// so no row is skipped, and at least one descriptor is always collected.
                		do {
                	    		int _id = rt.getInt("PLUGINID");
                    	    		String _name = rt.getString("NAME");
                    	    		String _namespace = rt.getString("NAMESPACE");
                    	    		int _major = rt.getInt("MAJOR_VERSION");
                    	    		int _minor = rt.getInt("MINOR_VERSION");
                                	int _rev = rt.getInt("REVISION");
                    	    		byte[] plugin = DBUtils.getByteArrayFromBinaryStream(rt.getBinaryStream("PLUGIN_DATA"));
                    	    		PARDescriptor pp = new PARDescriptor(_id, _name, _namespace, null, _major, _minor, _rev, null, plugin, null, null);
                    	    		v.addElement(pp);
                		} while(rt.next());
                		int size = v.size();
                		// Always true here, because the do-while added at least one descriptor.
                		if (size != 0) {
                    			result = new PARDescriptor[size];
                    			for (int i = 0; i < size; i++) {
                    	        	result[i] = (PARDescriptor) v.elementAt(i);
				    	}
                		}
            		}
        	} catch (SQLException e) {
            		final String message = MessageFormat.format(MsgHandler.getString("227", "Exception in retrieving plugins : {0}"), new Object[]{e.toString()});
            		throw new Exception(message);
        	} finally {
            		try {
                		if (rt != null) {
                    			rt.close();
                		}
                		if (stmt != null) {
                    			stmt.close();
                		}
            		} catch (SQLException ignored) {
            		}
        	}
       		return result;
    	} 
    
    	/**
     	* Delete all information about the plugin
     	*
     	*/
    	public static void delete(int id, Connection con) throws Exception {
        	PreparedStatement stmt = null;
        	final String Q_DELETE_PLUGIN = "DELETE FROM PARPLUGIN WHERE PLUGINID=?";
    
        	try {
            		// Removes the row whose key equals id; an id with no row deletes nothing and
            		// raises no error.
            		stmt = con.prepareStatement(Q_DELETE_PLUGIN);
            		stmt.setInt(1, id);
            		stmt.executeUpdate();
        	} catch (SQLException e) {
            		final String message = MessageFormat.format(MsgHandler.getString("228", "Exception in deleting plugin : {0}: {1}"), new Object[]{new Integer(id), e.toString()});
            		throw new Exception(message);
        	} finally {
            		try {
                		if (stmt != null) {
                    			stmt.close();
                		}
            		} catch (SQLException ignored) {
            		}
        	}
    	}
}
