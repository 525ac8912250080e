/*
 * Reads plugin archive (PAR) descriptors from jar data held in a file, in a byte array or in a
 * database row. Each reader scans the jar entries for the descriptor entry under Project.MANIFEST
 * and hands the stream, positioned at that entry, to PAR for parsing; it returns null when no such
 * entry exists. The database lookup finds the plugin that provides a given service, parses its
 * stored jar, and fills three caller-owned maps keyed by "namespace.name" of the plugin: the
 * parsed PAR, its timestamp, and a mapping from each of its atomic services back to that plugin
 * key.
 */
package com.hp.ov.activator.deployment;

import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.servicebuilder.model.AtomicService;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARComponent;
import com.hp.ov.activator.servicebuilder.model.Project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Offers only static methods; it holds no state between calls, and every cache it fills is passed
 * in by the caller.
 */
public class PARUtil {

    private static final String PLUGIN_TABLENAME = "PARPLUGIN";
    private static final String TASK_TABLENAME = "SERVICES";
    private static final String NAME = "NAME";
    private static final String NAMESPACE = "NAMESPACE";
    private static final String PLUGIN_ID = "PLUGINID";
    private static final String PLUGIN_TIMESTAMP = "TIMESTAMP";
    private static final String PLUGIN_DATA = "PLUGIN_DATA";

    /** Get the PAR information from the plugin jar file */
    public static PAR getPAR(File theFile) throws IOException, Exception {
        JarInputStream jarStream = null;

        try {
            jarStream = new JarInputStream(new FileInputStream(theFile));

            JarEntry nextEntry;
            
            // Entries are read in archive order, and the scan stops at the first entry whose name
            // matches.
            while ((nextEntry = jarStream.getNextJarEntry()) != null) {
                if (nextEntry.getName().equals(Project.MANIFEST + "/par.xml")) {
                    // After getNextJarEntry the stream yields only the bytes of the current entry,
                    // so PAR reads just the descriptor file.
                    return PAR.getPAR(jarStream);
                }
            }
            
        } finally {
            // Closing the JarInputStream also closes the FileInputStream it wraps, on both the
            // return path and the exception path.
            if (jarStream != null) {
                jarStream.close();
            }
        }
        
        // Reached only when the archive holds no descriptor entry.
        return null;
    }
    
    /** Get the PAR information from the jar data in byte arrray */
    public static PAR getPAR(byte[] parJarData) throws IOException, Exception {

        // The bytes are written to a temporary file so the File-based reader can be reused. The
        // file is deleted once parsing returns or fails.
        File file = File.createTempFile("plugin", ".par");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(parJarData);
        }
        try {
            return getPAR(file);
        } finally {
            file.delete();
        }
    }
    
    /**
     * Prints the descriptor parsed from the jar file named by the first command-line argument.
     */
    static public void main(String[] arg) throws Exception {
    	System.out.println(getPAR(new File(arg[0])));
    }
    /**
     * Parses in memory without a temporary file, and hands PAR the whole jar and the given
     * modification time along with the descriptor stream.
     */
    public static PAR getPARDefinition(byte[] parJarData, long lastModifiedTimestamp) throws IOException, Exception {
    	JarInputStream jarStream = null;
    	
    	try {
    		jarStream = new JarInputStream(new ByteArrayInputStream(parJarData));

    		JarEntry nextEntry;
    		
    		while ((nextEntry = jarStream.getNextJarEntry()) != null) {
    			if (nextEntry.getName().equals(Project.MANIFEST + "/par.xml")) {
    				return PAR.getPAR(jarStream, parJarData, lastModifiedTimestamp);
    			}
    		}
    		
    	} finally {
    		if (jarStream != null) {
    			jarStream.close();
    		}
    	}
    	
    	return null;
    }
    
    
    /**
     * Looks up the plugin that provides service name in namespace. On a hit, the PAR and its
     * timestamp are cached under the plugin key, and every atomic service in it is mapped to that
     * key. With no row, nothing is cached and null is returned.
     */
    public static PAR getPARDefinition(String namespace, String name, 
    		ConcurrentHashMap<String, String> mappings,
			ConcurrentHashMap<String, PAR> definitionMap,
			ConcurrentHashMap<String, Long> timestampsMap)
			throws RMConnectivityException, SQLException, IOException, Exception {
		Connection conn = null;
		PreparedStatement theStatement = null;
		ResultSet theResults = null;
		PAR par = null;

		try {

			conn = DBUtils.getSystemDBConnection(false);

			// Look up the plugin that provides the given service
			theStatement = conn
					.prepareStatement("SELECT NAME,NAMESPACE,TIMESTAMP,PLUGIN_DATA FROM "
							+ PLUGIN_TABLENAME
							+ " WHERE "
							+ PLUGIN_ID
							+ " = (SELECT "
							+ PLUGIN_ID
							+ " FROM "
							+ TASK_TABLENAME
							+ " WHERE "
							+ NAME
							+ "=? AND " + NAMESPACE + "=?)");
			// The first placeholder binds the service name and the second its namespace, matching
			// the order of the subquery's conditions.
			theStatement.setString(1, name);
			theStatement.setString(2, namespace);
			theResults = theStatement.executeQuery();
			// Only the first row is read. With no row, par stays null and none of the three maps
			// is touched.
			if (theResults.next()) {
				String pluginName = theResults.getString(NAME);
				String pluginNamespace = theResults.getString(NAMESPACE);
				// Converts the database timestamp to milliseconds since the epoch; this value is
				// cached and later compared with the timestamps of pooled instances.
				long timestamp = theResults.getTimestamp(PLUGIN_TIMESTAMP).getTime();
				byte[] pluginData = DBUtils
						.getByteArrayFromBinaryStream(theResults.getBinaryStream(PLUGIN_DATA));
				par = PARUtil.getPARDefinition(pluginData, timestamp);
				
				// Builds the cache key in the same "namespace.name" form used for service keys in
				// populateMappings, for example namespace "a" and name "b" give "a.b".
				String parName = pluginNamespace + "." + pluginName;
				definitionMap.put(parName, par);
				timestampsMap.put(parName, new Long(timestamp));
				// Runs after the definition and timestamp are stored, so a service mapped here
				// already resolves to a cached PAR.
				populateMappings(par, mappings, parName);
			}
		} finally {
			// Resources are closed in reverse order of opening, and the connection is handed back
			// through DBUtils rather than closed directly.
			if (theResults != null) {
				theResults.close();
			}
			if (theStatement != null) {
				theStatement.close();
			}
			if (conn != null) {
				DBUtils.releaseSystemDBConnection(conn);
			}
		}

		return par;
	}

	/**
	 * Maps "namespace.name" of each atomic service to parName, overwriting any earlier mapping for
	 * the same service. A null PAR leaves the map unchanged.
	 */
	private static void populateMappings(PAR par,
			ConcurrentHashMap<String, String> mappings, String parName) {
		if (par != null) {
			PARComponent atomicServices = par.getAtomicServices();
			for (int i = 0; i < atomicServices.getSize(); i++) {
				AtomicService atomicService = (AtomicService) atomicServices
						.get(i);
				String asNamespace = atomicService.getNameSpace();
				String asName = atomicService.getName();
				mappings.put(asNamespace + "." + asName, parName);
			}
		}

	}
}
