package com.hp.ov.activator.resmgr;

/**
 * Outcome of one operation: a major and a minor code (0 and 0 for success), the text it wrote
 * to standard output and standard error, and a description of who produced it.
 */
public class ExecutionDescriptor {

    public int majorCode;
    public int minorCode;
    public String stdout;
    public String stderr;
    private String description;

    public ExecutionDescriptor(int majorCode, int minorCode, String stdout, String stderr, String description) {
        this.majorCode = majorCode;
        this.minorCode = minorCode;
        this.stdout = stdout;
        this.stderr = stderr;
        this.description = description;
    }

    public String toString() {
        return "ExecutionDescriptor[majorCode=" + majorCode + ", minorCode=" + minorCode
                + ", stdout=" + stdout + ", stderr=" + stderr + ", description=" + description + "]";
    }
}
