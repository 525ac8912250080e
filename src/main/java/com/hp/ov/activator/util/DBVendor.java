package com.hp.ov.activator.util;

import com.hp.ov.activator.util.db.Vendor;

/**
 * The vendor of the database, from the system property hpia.db.vendor (Oracle or
 * EnterpriseDB); EnterpriseDB when it is not set.
 */
public class DBVendor {

    public static Vendor getVendor() {
        return Vendor.valueOf(System.getProperty("hpia.db.vendor", Vendor.EnterpriseDB.name()));
    }
}
