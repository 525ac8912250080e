/*
 * Holds a service parameter's name, description and required flag, and looks parameters up in the
 * Parameters table over JDBC. getParamDescriptor builds a descriptor from a ParamID using a
 * caller-supplied connection, while getIDFromName opens its own connection from a DataSource to
 * map the name back to its ParamID. Equality and hashing go by name alone, while identical also
 * compares description and required flag.
 */
package com.hp.ov.activator.deployment.repository;

import com.hp.ov.activator.depengNLS.MsgHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.sql.DataSource;

/**
 * Descibes the name and description of the service parameter
 *
 */
public class ParameterDescriptor implements ServicesConstants, Serializable {
	public String name;
	public String description; 
	public boolean required;
	
	public ParameterDescriptor(String name, String description, boolean r) {
		this.name = name;
		this.description = description;
		required = r;
	}	
	
	/**
	 * Closes its result set and statement but leaves conn open, since the caller owns it; an ID
	 * with no matching row throws instead of returning null.
	 */
	public static ParameterDescriptor getParamDescriptor(Connection conn, int id, boolean required) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {
			String sqlStatement =	"SELECT name, description FROM Parameters WHERE ParamID = ? ";
			pstmt = conn.prepareStatement(sqlStatement); 
			pstmt.setInt(1, id);
			rset = pstmt.executeQuery();
			
			String name = null;
			String description = null;
			
			// Only the first matching row is read; any further rows for the same ParamID are
			// ignored.
			boolean hasMore = rset.next();
			
			if (hasMore) {
				name = rset.getString(1);
				description = rset.getString(2);
				return new ParameterDescriptor(name, description, required);				
			}
			else {
				String tmp = MessageFormat.format(MsgHandler.getString("213", "Did not find parameter with ID {0} in the parameters table."), new Integer[] {new Integer(id)});
				throw new Exception(tmp);
			}
		}
		finally {
			 //close resources, manage(c), forgiving(e)
			try
			{								 
				if(rset!= null)
				{
					rset.close();
					rset= null;
				}
				if(pstmt!= null)
				{
					pstmt.close();
					pstmt= null;					
				}
			}catch(Exception e){}			
		
		}		
	}	
	
	public String toString() {
		return MessageFormat.format(MsgHandler.getString("214", "Name: {0}\tDescription: {1}\tRequired {2}"), new Object[] {name, description, new Boolean(required)});
	}
	
	public int getIDFromName(DataSource ds) throws Exception {
		Connection conn 	= null; 
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String query = null;
		// Stays -1 when no row matches the name, which leads to the exception below.
		int param_id = -1;
		try {
			conn = ds.getConnection();
			query = "SELECT ParamID FROM Parameters WHERE name = ? "; 
			pstmt = conn.prepareStatement(query);
			pstmt.setString(1, name);	
			rset = pstmt.executeQuery();
			
			if (rset.next()) {
				param_id = rset.getInt(1);
			}
			
			if (-1 == param_id) {
				String tmp = MessageFormat.format(MsgHandler.getString("215", "Did not find parameter {0}"), new String[] {name});
				throw new Exception(tmp);
			}
			return param_id;
		}
		finally {
			 //close resources, manage(c), forgiving(e)
			try {
				if (rset != null) {				
				    rset.close();
				    rset = null;
				}
				if(pstmt != null) {				
				    pstmt.close();
				    pstmt = null;
				}					
				 // The connection is closed here because this method obtained it itself, unlike
				 // getParamDescriptor.
				 if(conn != null) {
					conn.close();
					conn = null;
				}					
			} catch(SQLException sqle){}			
		}
	}
	
	/**
	 * Two descriptors with the same name are equal even when description or required differ; a
	 * null name on this object throws NullPointerException.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ParameterDescriptor))
			return false;
		
		ParameterDescriptor pd = (ParameterDescriptor)obj;
		
		if (name.equals(pd.name))
			return true;
		else
			return false;
	}

	/**
	 * From the name alone, as equals.
	 */
	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * Stricter than equals: description and required must also match, and a null description on
	 * this object throws NullPointerException.
	 */
	public boolean identical(Object obj) {
		if (!(obj instanceof ParameterDescriptor))
			return false;
		
		ParameterDescriptor pd = (ParameterDescriptor)obj;
		
		if (name.equals(pd.name) && description.equals(pd.description) && required == pd.required)
			return true;
		else
			return false;
	}
}
