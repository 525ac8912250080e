/*
 * Describes one file to deliver: its name, target directory, and whether it is executable.
 */
package com.hp.ov.activator.deployment.adapter;

/**
 * A class that holds the getters for a PreProvObject.
 */
public class PreProvObject {
    private final String fileName;
    private final String destInTarget;
    private final boolean isExecutable;

    public PreProvObject(String fName, String destDir, boolean executable) {
        // Backslashes become forward slashes, so a\b.sh is stored as a/b.sh; a null name or
        // directory throws NullPointerException.
        this.fileName = fName.replace('\\', '/');
        this.destInTarget = destDir.replace('\\', '/');
        this.isExecutable = executable;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDestInTarget() {
        return destInTarget;
    }

    public boolean getExecutable() {
        return isExecutable;
    }

}
