/*
 * Holds one public, mutable name and value pair, such as a configuration setting.
 */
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
}
