package com.hp.ov.activator.servicebuilder.model;

import java.io.File;

/**
 * A file a PAR declares: its logical name, its path below its section directory and, for
 * pre-provisioning files, where it goes on the target and whether it runs there.
 */
public class PARFile {

    private final String name;
    private final File inPARFile;
    private final String destPath;
    private final boolean executable;
    private final String interpreter;

    PARFile(String name, String inPARFile, String destPath, boolean executable, String interpreter) {
        this.name = name;
        this.inPARFile = new File(inPARFile);
        this.destPath = destPath;
        this.executable = executable;
        this.interpreter = interpreter;
    }

    public String getName() {
        return name;
    }

    public File getInPARFile() {
        return inPARFile;
    }

    public String getDestPath() {
        return destPath;
    }

    public boolean isExecutable() {
        return executable;
    }

    /**
     * @return the program the file is run with, or null when it runs by itself
     */
    public String getInterpreter() {
        return interpreter;
    }

    public String toString() {
        return name + " (" + inPARFile + (destPath == null ? "" : " -> " + destPath)
                + (interpreter == null ? "" : ", interpreter " + interpreter) + ")";
    }
}
