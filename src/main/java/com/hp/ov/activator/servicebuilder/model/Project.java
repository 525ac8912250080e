package com.hp.ov.activator.servicebuilder.model;

/**
 * The top-level directories of a plug-in archive, in the order its entries come; the
 * descriptor is MANIFEST + "/par.xml".
 */
public class Project {

    public static final String MANIFEST = "META-INF";
    public static final String PREPROV = "preprov";
    public static final String FILES = "files";
    public static final String SCRIPTS = "scripts";
    public static final String CLASSES = "classes";
    public static final String LIB = "lib";
    public static final String SRC = "src";
    public static final String DOC = "doc";
}
