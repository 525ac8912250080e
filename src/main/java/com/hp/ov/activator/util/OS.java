package com.hp.ov.activator.util;

/**
 * Facts about the operating system this JVM runs on.
 */
public class OS {

    public static boolean OSisWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
