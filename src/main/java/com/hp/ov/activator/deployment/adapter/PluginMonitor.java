/*
 * Background thread that, after each sleep interval, reads NAME, NAMESPACE and TIMESTAMP from the
 * PARPLUGIN table for the PARs the adapter tracks. It hands the adapter a map from namespace.name
 * to last-modified milliseconds. The adapter supplies the tracked keys through getParTimeStamps
 * and receives the results through updatePARModifiedTime. Each poll borrows a system database
 * connection and releases it in a finally block, and the loop has no exit.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread that polls the PARPLUGIN table in the database for last modified times 
 * of PARs. The poll interval is read from the following system property:
 * 
 * hpia.plugin_monitor_poll_interval - default 60000 milliseconds (one minute)
 * 
 * The default value is used if the system property is not defined or not a number.
 */
public class PluginMonitor extends Thread {

    private Logger logger;
    private DeploymentAdapter adapter;
    private long pluginMonitorPollInterval;
    
    private static final long DEFAULT_PLUGIN_MONITOR_POLL_INTERVAL = 60000L;

    private static final String TABLENAME = "PARPLUGIN";
    private static final String NAME = "NAME";
    private static final String NAMESPACE = "NAMESPACE";
    private static final String TIMESTAMP = "TIMESTAMP";
    private static final String OR = "OR";
    
    public PluginMonitor(DeploymentAdapter adapter) {
        super("PluginMonitor");
        this.adapter = adapter;
        try {
            // An unset property makes Long.valueOf throw NumberFormatException, so a missing value
            // and a non-numeric value both fall back to the one-minute default.
            pluginMonitorPollInterval = (Long.valueOf(System.getProperty("hpia.plugin_monitor_poll_interval"))).longValue();
        } catch (Exception e) {
            pluginMonitorPollInterval = DEFAULT_PLUGIN_MONITOR_POLL_INTERVAL; // default
        }
    }
    
    /**
     * Starts the thread only when a logger is given; run writes to the logger without a null
     * check, so the thread must be started through this method and not the inherited start().
     */
    public void start(Logger inLog) {
        if (inLog != null) {
            logger = inLog;
            super.start();
        }
    }
    
    public void run() {
        String sql = null;
        
        logger.enqueue(2, 0, "Deployment Adapter", -1, null, 
            MessageFormat.format(MsgHandler.getString("177", "Using pluginMonitorPollInterval value of {0} ms"), Long.toString(pluginMonitorPollInterval) ));
        // Fixed prefix; the WHERE conditions are rebuilt on each poll from the adapter's current
        // keys.
        sql = "SELECT " + NAME + "," + NAMESPACE + "," + TIMESTAMP + " FROM " + TABLENAME + " WHERE ";
        
        // loop forever, sleeping for pluginMonitorPollInterval period, then
        // poll the database for the last modified time of all loaded PARs in the 
        // PARPLUGIN table.
        
        while (true) {
            try {
                logger.enqueue(3, 0, "Deployment Adapter", -1, null, 
                    MessageFormat.format("Sleeping for {0} ms", Long.toString(pluginMonitorPollInterval) ));
                // Sleeps before the first poll, so nothing is queried until one interval after
                // start; an interrupt is swallowed and polling continues.
                sleep(pluginMonitorPollInterval);
            } catch (Exception e) {}

            ConcurrentHashMap hmParTimeStamps = adapter.getParTimeStamps();
            // With no tracked PARs the poll is skipped, which also avoids a query that ends in a
            // bare WHERE.
            if (hmParTimeStamps.size() > 0) {
                Connection connection = null;
                Statement stmt = null;
                ResultSet rs = null;
                
                try {
                    StringBuffer queryBuf = new StringBuffer();
                    // bind values, in placeholder order
                    List<String> queryParams = new ArrayList<String>();
                    Iterator iter = hmParTimeStamps.keySet().iterator();
                    String key = null;
                    String nameSpace = null;
                    String name = null;
             
                    while (iter.hasNext()) {
                        key = (String)iter.next();
                        // Keys are split on dots: the first part is the namespace and the second
                        // the name, so ns.p gives namespace ns and name p; any later parts are
                        // ignored.
                        StringTokenizer st = new StringTokenizer(key, ".");
                        if (st.countTokens() > 0) {
                            nameSpace = st.nextToken();
                            name = st.nextToken();
                            // Each key adds a condition such as (NAME =? and NAMESPACE =?) OR, and
                            // the name is bound before the namespace to match the placeholder
                            // order.
                            String tmpQuery = new StringBuilder().append(" (").append(NAME).append(" =?").
                                    append(" and ").append(NAMESPACE).append(" =?").append(") ").append(OR).toString();
                            queryBuf.append(tmpQuery);
                            queryParams.add(name);
                            queryParams.add(nameSpace);
                        }
                    }
                    String tmp = sql + queryBuf.toString();
                    tmp = tmp.trim();
                    // Drops the OR left after the last condition: with two keys the text ends in
                    // (NAME =? and NAMESPACE =?) OR, which becomes (NAME =? and NAMESPACE =?).
                    if (tmp.endsWith(OR)) {
                        tmp = tmp.substring(0, tmp.length()-OR.length());
                    }
                    String query = tmp.trim();
                    
                    connection = DBUtils.getSystemDBConnection(false);
                    PreparedStatement pstmt = connection.prepareStatement(query);
                    // The prepared statement is also kept as stmt so the finally block can close
                    // it.
                    stmt = pstmt;
                    // JDBC parameters start at 1, so list entry i binds placeholder i+1.
                    for (int i = 0; i < queryParams.size(); i++) {
                        pstmt.setString(i + 1, queryParams.get(i));
                    }
                    rs = pstmt.executeQuery();
                     
                    HashMap<String,Long> parsTimeStamps = new HashMap<String,Long>();
                    
                    while (rs.next()) {
                        name = rs.getString(NAME);
                        nameSpace = rs.getString(NAMESPACE);
                        Timestamp modifiedTime = rs.getTimestamp(TIMESTAMP);
                       
                        long lastModifiedTime = modifiedTime.getTime();
                        // Rebuilds the namespace.name form for each row and stores its timestamp
                        // as epoch milliseconds.
                        String namSpcName = nameSpace+"."+name;
                        parsTimeStamps.put(namSpcName, new Long(lastModifiedTime));
                    }
                    // The whole map goes over in one call; a tracked PAR with no row in the table
                    // is simply absent from it.
                    adapter.updatePARModifiedTime(parsTimeStamps);
                } catch (RMConnectivityException e) {
                    logger.enqueue(0, 0, "Deployment Adapter", -1, null, 
                        MessageFormat.format("database connectivity error when polling PLUGIN table for modified times: {0}", e));
                } catch (SQLException sqe) {
                    logger.enqueue(0, 0, "Deployment Adapter", -1, null, 
                        MessageFormat.format("exception when polling PLUGIN table for modified times: {0}", sqe));
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException e) {
                        logger.enqueue(0, 0, "Deployment Adapter", -1, null, 
                            MessageFormat.format("exception when closing SQL constructs after polling PLUGIN table for modified times: {0}", e));
                    }
                    // The release sits outside the inner try, so the connection goes back to
                    // DBUtils even when closing the result set or statement failed.
                    if (connection != null) {
                        DBUtils.releaseSystemDBConnection(connection);
                    }
                }
            }
        }
    }
}
