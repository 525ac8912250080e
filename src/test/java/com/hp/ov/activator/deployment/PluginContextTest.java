/*
 * Shared plug-in context tests, run once for each deployer subclass; each subclass supplies the
 * factory. Every test deploys the demo PAR into a fresh database and builds an adapter around that
 * factory. It then fetches the plug-in for the demo task and reaches its context through the
 * public field the demo plug-in exposes. All work is done against 127.0.0.1.
 */
package com.hp.ov.activator.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.PARContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a plug-in's context does through the adapter, the same with every deployer, on the
 * target 127.0.0.1.
 */
abstract class PluginContextTest {

    /**
     * The current user's default RSA key, passed to factories that need an identity; the local
     * factory ignores it.
     */
    static final String IDENTITY = System.getProperty("user.home") + "/.ssh/id_rsa";

    @TempDir
    Path dir;

    abstract ScriptDeployerFactory factory(String identity) throws Exception;

    PARContext context() throws Exception {
        TestPars.deployDemo(dir);
        DeploymentAdapter adapter = new DeploymentAdapter(dir.toFile(), new Logger(System.out), true, false, factory(IDENTITY), null);
        // Element 3 of the returned array is the plug-in instance. These tests pass null for the
        // state saver, requestor, uploader and pool manager.
        Object plugin = adapter.getPARAndInstanceForAS("acme.hello", "xid", null, null, null, null, null, "1")[3];
        return (PARContext) plugin.getClass().getField("context").get(plugin);
    }

    @Test
    void copyFromDestCopiesTheTargetsFileHere() throws Exception {
        File source = Files.writeString(dir.resolve("source.txt"), "S").toFile();
        File dest = dir.resolve("back/dest.txt").toFile();
        // The source is on the target and the destination is here; both are the same machine, so
        // the source must survive the copy unchanged.
        ExecutionDescriptor ed = context().copyFromDest(source, "127.0.0.1", dest);
        assertEquals(0, ed.majorCode, ed.toString());
        assertEquals("S", Files.readString(dest.toPath()));
        assertEquals("S", Files.readString(source.toPath()));
    }

    @Test
    void scriptsGetArgumentsAndValuesAsGiven() throws Exception {
        // The second argument contains a space and must arrive as one argument. The config value
        // with an apostrophe must reach the script's environment intact.
        ExecutionDescriptor ed = context().executeScript("hello.sh", "127.0.0.1", new String[] { "one", "two words" }, true);
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.contains("<one><two words> / hello it's here\n"), ed.toString());
    }

    @Test
    void executeCommandRunsTheCommandWithTheScript() throws Exception {
        Path script = Files.writeString(dir.resolve("plain.sh"), "echo \"ran $1\"\n");
        // The script is not executable; it runs only as the argument of /bin/sh.
        ExecutionDescriptor ed = context().executeCommand("/bin/sh", script.toString(), "127.0.0.1", new String[] { "x y" }, false);
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.contains("ran x y\n"), ed.toString());
    }
}
