package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.resmgr.exception.RMConnectivityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Connections to the system database, whose JDBC url, user and password come from the system
 * properties hpia.db.url, hpia.db.user and hpia.db.password, and helpers for binary columns.
 */
public class DBUtils {

    /**
     * @throws RMConnectivityException when the database server cannot be reached
     */
    public static Connection getSystemDBConnection(boolean autoCommit) throws RMConnectivityException, SQLException {
        Connection con;
        try {
            con = DriverManager.getConnection(System.getProperty("hpia.db.url"),
                    System.getProperty("hpia.db.user"), System.getProperty("hpia.db.password"));
        } catch (SQLException e) {
            if (isDBConnectionFailure(e)) {
                throw new RMConnectivityException(e.getMessage(), e);
            }
            throw e;
        }
        con.setAutoCommit(autoCommit);
        return con;
    }

    public static void releaseSystemDBConnection(Connection con) {
        try {
            con.close();
        } catch (SQLException e) {
            // the connection is gone either way
        }
    }

    /**
     * A lost or refused connection has an SQL state of class 08 (connection exception).
     */
    public static boolean isDBConnectionFailure(SQLException e) {
        return e.getSQLState() != null && e.getSQLState().startsWith("08");
    }

    /**
     * @return the bytes of the stream, or null for a null stream (a NULL column)
     */
    public static byte[] getByteArrayFromBinaryStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Sets a binary parameter; null bytes set NULL.
     */
    public static void setByteArrayStream(int index, PreparedStatement stmt, byte[] data) throws SQLException {
        if (data == null) {
            stmt.setNull(index, Types.BINARY);
        } else {
            stmt.setBinaryStream(index, new ByteArrayInputStream(data), data.length);
        }
    }
}
