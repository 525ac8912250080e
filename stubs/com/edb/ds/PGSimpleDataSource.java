/*
 * Stand-in for EnterpriseDB's JDBC data source com.edb.ds.PGSimpleDataSource, which no package
 * registry serves. It hands all work on to the PostgreSQL JDBC driver's data source.
 */
package com.edb.ds;

public class PGSimpleDataSource extends org.postgresql.ds.PGSimpleDataSource {
}
