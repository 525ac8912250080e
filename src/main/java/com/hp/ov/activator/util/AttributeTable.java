package com.hp.ov.activator.util;

import java.util.HashMap;

/**
 * Read-only table of settings, looked up by name.
 */
public class AttributeTable {

    private final HashMap table;

    public AttributeTable(HashMap table) {
        this.table = new HashMap(table);
    }

    /**
     * @return the setting's value, or null when it is not set
     */
    public String getAttribute(String name) {
        Object value = table.get(name);
        return value == null ? null : value.toString();
    }
}
