/*
 * Gives tests a PostgreSQL DataSource on a database that is wiped and reloaded from the schema.sql
 * resource on every call, so each test starts from empty tables.
 */
package com.hp.ov.activator.deployment.repository;

import com.edb.ds.PGSimpleDataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * The PostgreSQL database "test" on 127.0.0.1:5432, emptied and loaded with the shipped schema.
 */
public class TestDatabase {

    public static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
    public static final String USER = "postgres";

    /**
     * Recreates the schema and points the hpia.db.* properties at the database.
     */
    public static DataSource fresh() throws Exception {
        System.setProperty("hpia.db.url", URL);
        System.setProperty("hpia.db.user", USER);
        System.setProperty("hpia.db.password", "");
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(5432);
        ds.setDatabaseName("test");
        ds.setUser(USER);
        ds.setPassword("");
        String schema;
        // The script is read from the classpath root; if it is absent, in is null and readAllBytes
        // throws NullPointerException.
        try (InputStream in = TestDatabase.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            // CASCADE drops every table and other object in public, so nothing left by an earlier
            // test survives, and the whole script then runs as a single execute call.
            st.execute("DROP SCHEMA public CASCADE");
            st.execute("CREATE SCHEMA public");
            st.execute(schema);
        }
        return ds;
    }
}
