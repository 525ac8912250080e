package com.hp.ov.activator.util.db;

/**
 * Database vendors: Oracle, or EnterpriseDB for a PostgreSQL-compatible server.
 */
public enum Vendor {
    Oracle,
    EnterpriseDB
}
