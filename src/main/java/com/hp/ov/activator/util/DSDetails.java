package com.hp.ov.activator.util;

/**
 * Connection details of an Oracle database.
 */
public class DSDetails {

    public static final String DEFAULT_DB_DRIVER = "oracle.jdbc.OracleDriver";

    private final String host;
    private final String db;
    private final String port;

    public DSDetails(String user, String password, String host, String db, String port, String driver) {
        this.host = host;
        this.db = db;
        this.port = port;
    }

    /**
     * @return the Oracle thin url with the given credentials, host, port and service name
     */
    public String getUrl(String user, String password) {
        return "jdbc:oracle:thin:" + user + "/" + password + "@//" + host + ":" + port + "/" + db;
    }
}
