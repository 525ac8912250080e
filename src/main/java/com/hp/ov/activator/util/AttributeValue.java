package com.hp.ov.activator.util;

/**
 * A name and its value.
 */
public class AttributeValue {

    public String attribute;
    public String value;

    public AttributeValue(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    /**
     * The value made safe to stand after "export NAME=" in a POSIX shell: one word in single
     * quotes, each single quote of the value closed, escaped and reopened.
     */
    public String getScapedValue() {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
