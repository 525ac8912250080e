package com.hp.ov.activator.servicebuilder.model;

import java.util.Arrays;

/**
 * A task as a compound task names it: namespace, name and the parameters it gets.
 */
public class ServiceInfo {

    private final String name;
    private final String nameSpace;
    private final String[] params;

    ServiceInfo(String name, String nameSpace, String[] params) {
        this.name = name;
        this.nameSpace = nameSpace;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String[] getParams() {
        return params;
    }

    public String toString() {
        return nameSpace + "." + name + Arrays.toString(params);
    }
}
