/*
 * Tests the deployer that runs scripts and copies files on this machine, and, through the
 * inherited context tests, the adapter that uses it. Each test gets a fresh deployer from a
 * factory configured only with a username. It writes small shell scripts into the temporary
 * directory, then checks the exit codes and captured output in the returned descriptor, or the
 * copied files.
 */
package com.hp.ov.activator.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.adapter.PreProvObject;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.util.AttributeTable;
import com.hp.ov.activator.util.AttributeValue;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocalScriptDeployerTest extends PluginContextTest {

    /**
     * Builds a file URL by plain concatenation, so spaces stay unescaped; the script test relies
     * on such paths reaching the deployer intact.
     */
    static URL url(Path p) throws Exception {
        return new URL("file:" + p);
    }

    /**
     * Creates any missing parent directories and overwrites an existing file. It then sets or
     * clears the owner's executable bit, which decides whether a script can run directly or needs
     * an interpreter.
     */
    static Path write(Path p, String text, boolean executable) throws Exception {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        p.toFile().setExecutable(executable);
        return p;
    }

    /**
     * The identity argument is ignored; the local factory needs only a username.
     */
    ScriptDeployerFactory factory(String identity) throws Exception {
        LocalScriptDeployerFactory factory = new LocalScriptDeployerFactory();
        HashMap<String, String> config = new HashMap<>();
        config.put("username", "root");
        factory.init(new AttributeTable(config));
        return factory;
    }

    /**
     * Each call uses a new factory, so deployers are never shared between calls.
     */
    LocalScriptDeployer deployer() throws Exception {
        return (LocalScriptDeployer) factory(null).getScriptDeployer(InetAddress.getByName("127.0.0.1"));
    }

    @Test
    void factoryRequiresUsername() throws Exception {
        ScriptDeployerException e = assertThrows(ScriptDeployerException.class,
                () -> new LocalScriptDeployerFactory().init(new AttributeTable(new HashMap())));
        assertEquals("Required parameter \"username\" not received in call to LocalScriptDeployerFactory.init()", e.getMessage());
        assertInstanceOf(LocalScriptDeployer.class, deployer());
    }

    @Test
    void executeScriptRunsInItsDirectoryWithArgumentsAndVariables() throws Exception {
        // The spaces in both the directory and the file name check that the path reaches the shell
        // whole. The script prints its working directory, both arguments and one environment
        // variable.
        Path script = write(dir.resolve("my bin/run it.sh"), "#!/bin/sh\necho \"dir=$(pwd) args=$1,$2 greeting=$GREETING\"\n", true);
        AttributeValue[] env = { new AttributeValue("GREETING", "hello") };
        ExecutionDescriptor ed = deployer().executeScript(url(script), env, new String[] { "a", "b" });
        assertEquals(0, ed.majorCode);
        assertEquals(0, ed.minorCode);
        assertTrue(ed.stdout.contains("dir=" + script.getParent() + " args=a,b greeting=hello"), ed.toString());

        // The overload without variables leaves GREETING unset, so nothing is printed between
        // "greeting=" and the newline.
        ed = deployer().executeScript(url(script), new String[] { "c", "d" });
        assertTrue(ed.stdout.contains("args=c,d greeting=\n"), ed.toString());
    }

    @Test
    void executeScriptThroughInterpreter() throws Exception {
        // The script is not executable and has no shebang line, so it only runs because the
        // deployer hands it to /bin/sh as its interpreter.
        Path script = write(dir.resolve("plain.sh"), "echo \"interpreted $1\"\n", false);
        ExecutionDescriptor ed = deployer().executeScript(new URL("file:/bin/sh"), url(script), null, new String[] { "x" });
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.contains("interpreted x"), ed.toString());
    }

    @Test
    void exitCodesMapToMajorAndMinorCodes() throws Exception {
        Path script = write(dir.resolve("exit.sh"), "#!/bin/sh\necho out\necho err >&2\nexit $1\n", true);
        // Each row holds the exit status, the expected major code and the expected minor code.
        // Status 0 gives 0/0, status 1 gives 1/1 and status 7 gives 1/2.
        int[][] expected = { { 0, 0, 0 }, { 1, 1, 1 }, { 7, 1, 2 } };
        for (int[] e : expected) {
            ExecutionDescriptor ed = deployer().executeScript(url(script), new String[] { String.valueOf(e[0]) });
            assertEquals(e[1], ed.majorCode, ed.toString());
            assertEquals(e[2], ed.minorCode, ed.toString());
            // Standard output and standard error are captured separately, whatever the exit
            // status.
            assertTrue(ed.stdout.contains("out") && ed.stderr.contains("err"), ed.toString());
        }
    }

    @Test
    void executeCommandInWorkingDirectory() throws Exception {
        AttributeValue[] env = { new AttributeValue("NAME", "value") };
        // The working directory comes from the first URL and the command is /bin/sh -c, so $(pwd)
        // prints that directory.
        ExecutionDescriptor ed = deployer().executeCommand(url(dir), new URL("file:/bin/sh"), env,
                new String[] { "-c", "echo $(pwd):$NAME" });
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.contains(dir + ":value"), ed.toString());
    }

    @Test
    void copiesFilesAndTrees() throws Exception {
        LocalScriptDeployer d = deployer();
        Path a = write(dir.resolve("src/a.txt"), "A", false);
        Path b = write(dir.resolve("src/b.txt"), "B", false);

        Path target = dir.resolve("one/copy.txt");
        // Copying to a file inside a directory that does not exist yet must create the directory.
        assertEquals(0, d.copy(url(a), url(target)).majorCode);
        assertEquals("A", Files.readString(target));

        Path many = dir.resolve("many");
        // Several sources copied to a directory target each keep their own file name.
        assertEquals(0, d.copy(new URL[] { url(a), url(b) }, url(many)).majorCode);
        assertEquals("B", Files.readString(many.resolve("b.txt")));

        Path back = dir.resolve("back/a.txt");
        // Here "from the target" is a local file copy in the other direction.
        assertEquals(0, d.copyFromTarget(url(a), url(back)).majorCode);
        assertEquals("A", Files.readString(back));
    }

    @Test
    void copyTreeMovesPreProvisioningFiles() throws Exception {
        write(dir.resolve("tree/scripts/s.sh"), "S", true);
        write(dir.resolve("tree/preprov/p.sh"), "P", true);
        Path base = dir.resolve("base");
        Path dest = dir.resolve("p-dest.sh");
        // The list must be mutable because the deployer removes each entry it handles, as the last
        // assertion checks.
        ArrayList<PreProvObject> pre = new ArrayList<>(List.of(new PreProvObject("tree/preprov/p.sh", dest.toString(), true)));

        // The tree is copied under base with its own top directory name. The listed
        // pre-provisioning file goes to its own destination instead and is absent from the copy.
        ExecutionDescriptor ed = deployer().copy(url(dir.resolve("tree")), url(base), pre);
        assertEquals(0, ed.majorCode, ed.toString());
        assertEquals("S", Files.readString(base.resolve("tree/scripts/s.sh")));
        assertEquals("P", Files.readString(dest));
        assertTrue(!new File(base + "/tree/preprov/p.sh").exists());
        // The copied top directory must be readable, writable and searchable by its owner only.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(base.resolve("tree"))));
        assertTrue(pre.isEmpty());
    }
}
