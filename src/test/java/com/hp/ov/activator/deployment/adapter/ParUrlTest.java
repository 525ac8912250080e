/*
 * Deploys the demo archive into the temp directory, then starts a separate JVM through the
 * jboss-modules jar to run ParUrlMain. The child's class path holds the adapter's classes,
 * ParUrlMain and the PostgreSQL driver, and it gets the database settings as system properties.
 * Its output goes to a file, which is then searched for the par: URL and the bytes printed for
 * each of three resource names.
 */
package com.hp.ov.activator.deployment.adapter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.TestPars;
import com.hp.ov.activator.deployment.repository.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jboss.modules.Module;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * par: URLs in a JVM started by jboss-modules, the way the application server loads this code.
 */
class ParUrlTest {

    @TempDir
    Path dir;

    /**
     * Turns a class's code source location, a jar or a classes directory, into a file path for the
     * command line.
     */
    static String location(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    void resourcesOfThePluginAreReadThroughParUrls() throws Exception {
        TestPars.deployDemo(dir);

        String classPath = String.join(File.pathSeparator, location(DeploymentAdapter.class), location(ParUrlMain.class),
                location(org.postgresql.Driver.class));
        Process p = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dhpia.db.url=" + TestDatabase.URL, "-Dhpia.db.user=" + TestDatabase.USER, "-Dhpia.db.password=",
                "-jar", location(Module.class), "-cp", classPath, ParUrlMain.class.getName(),
                dir.toString(), "helper.txt", "conf/settings.properties", "com/acme/demo/data.properties"))
                .redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // The wait is capped at two minutes. destroyForcibly then stops a hung child before its
        // output is read, and has no effect if the child has already ended.
        boolean ended = p.waitFor(2, TimeUnit.MINUTES);
        p.destroyForcibly();
        String out = Files.readString(dir.resolve("out.txt"));
        // The output is passed as the failure message so a failed run shows what the child
        // printed.
        assertTrue(ended && p.exitValue() == 0, out);
        // The expected lines cover the three places a resource is read from: a nested jar under
        // lib, the files area, and the classes area.
        assertTrue(out.contains("par:/acme.demo#lib/util.jar#helper.txt => from the lib jar"), out);
        assertTrue(out.contains("par:/acme.demo#files/conf/settings.properties => colour=blue"), out);
        assertTrue(out.contains("all: par:/acme.demo#files/conf/settings.properties => colour=blue"), out);
        assertTrue(out.contains("par:/acme.demo#classes/com/acme/demo/data.properties => answer=42"), out);
    }
}
