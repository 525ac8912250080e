package com.hp.ov.activator.deployment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.adapter.PreProvObject;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.util.AttributeTable;
import com.hp.ov.activator.util.AttributeValue;

import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The jobs every deployer for remote targets does, run against sshd on 127.0.0.1 with the
 * current user's key, as test.sh prepares them.
 */
abstract class RemoteDeployerTest extends PluginContextTest {

    /**
     * The same unescaped file-URL helper as in the local test.
     */
    static URL url(Path p) throws Exception {
        return new URL("file:" + p);
    }

    /**
     * Returns a new map on each call, so callers can change it freely. The timeout of 5000 is what
     * the factory tests expect back from getTimeout.
     */
    static HashMap<String, String> config(String identity) {
        HashMap<String, String> config = new HashMap<>();
        config.put("username", System.getProperty("user.name"));
        config.put("identity", identity);
        config.put("suexec", "sudo");
        config.put("sshbindir", "/usr/bin");
        config.put("timeout", "5000");
        return config;
    }

    /**
     * Each call builds a new factory, so a deployer with a different identity never comes from an
     * earlier factory.
     */
    ScriptDeployer deployer(String identity) throws Exception {
        return factory(identity).getScriptDeployer(InetAddress.getByName("127.0.0.1"));
    }

    @Test
    void executesScriptsAndCommands() throws Exception {
        ScriptDeployer d = deployer(IDENTITY);
        Path script = LocalScriptDeployerTest.write(dir.resolve("bin/run.sh"),
                "#!/bin/sh\necho \"dir=$(pwd) first=$1 second=$2 greeting=$GREETING\"\nexit $3\n", true);
        // The value contains a space, which must survive the remote shell as one value.
        AttributeValue[] env = { new AttributeValue("GREETING", "hello world") };

        // The third argument becomes the exit status; 0 gives major code 0. The script also prints
        // its working directory, which must be its own directory.
        ExecutionDescriptor ed = d.executeScript(url(script), env, new String[] { "a b", "c", "0" });
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.contains("dir=" + script.getParent() + " first=a b second=c greeting=hello world"), ed.toString());

        // Runs through /bin/sh as the interpreter with exit status 1, which gives major and minor
        // code 1.
        ed = d.executeScript(new URL("file:/bin/sh"), url(script), env, new String[] { "x", "y", "1" });
        assertEquals(1, ed.majorCode, ed.toString());
        assertEquals(1, ed.minorCode, ed.toString());
        assertTrue(ed.stdout.contains("first=x second=y greeting=hello world"), ed.toString());

        // Exit status 9 gives major 1 and minor 2. Because no variables are passed, GREETING
        // prints empty.
        ed = d.executeScript(url(script), new String[] { "p", "q", "9" });
        assertEquals(1, ed.majorCode, ed.toString());
        assertEquals(2, ed.minorCode, ed.toString());
        assertTrue(ed.stdout.contains("first=p second=q greeting=\n"), ed.toString());

        // Null variables and arguments are accepted; /bin/pwd shows that the command runs in the
        // given directory.
        ed = d.executeCommand(url(dir), new URL("file:/bin/pwd"), null, null);
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.contains(dir.toString()), ed.toString());

        // Non-ASCII text must come back as exactly the same characters.
        ed = d.executeCommand(null, new URL("file:/bin/echo"), null, new String[] { "grüße-€" });
        assertEquals("grüße-€\n", ed.stdout);
        // 20000 copies of a character that takes three bytes in UTF-8 make 60000 bytes on each
        // stream. Both streams must be read in full, with no character broken along the way.
        String many = "€".repeat(20000);
        ed = d.executeCommand(null, new URL("file:/bin/sh"), null, new String[] { "-c", "echo " + many + "; echo " + many + " >&2" });
        assertEquals(many + "\n", ed.stdout);
        assertTrue(ed.stderr.contains(many + "\n"), ed.toString());
    }

    @Test
    void copiesFilesAndTrees() throws Exception {
        ScriptDeployer d = deployer(IDENTITY);
        Path a = LocalScriptDeployerTest.write(dir.resolve("src/a.txt"), "A", false);
        Path b = LocalScriptDeployerTest.write(dir.resolve("src/b.txt"), "B", false);

        Path target = dir.resolve("one/copy.txt");
        assertEquals(0, d.copy(url(a), url(target)).majorCode);
        assertEquals("A", Files.readString(target));

        Path many = dir.resolve("many");
        ExecutionDescriptor ed = d.copy(new URL[] { url(a), url(b) }, url(many));
        assertEquals(0, ed.majorCode, ed.toString());
        assertEquals("B", Files.readString(many.resolve("b.txt")));

        // A fixed seed gives the same 30000 bytes on every run, so a failure can be repeated. Any
        // byte changed in transit fails the array comparison.
        byte[] random = new byte[30000];
        new Random(7).nextBytes(random);
        Path binary = Files.write(dir.resolve("src/random.bin"), random);
        Path back = dir.resolve("back/random.bin");
        ed = d.copyFromTarget(url(binary), url(back));
        assertEquals(0, ed.majorCode, ed.toString());
        assertArrayEquals(random, Files.readAllBytes(back));

        LocalScriptDeployerTest.write(dir.resolve("tree/preprov/p.sh"), "P", true);
        LocalScriptDeployerTest.write(dir.resolve("tree/scripts/s.sh"), "S", true);
        Path base = dir.resolve("base");
        Path dest = dir.resolve("p-dest.sh");
        // The list is mutable, as in the local test, where the deployer removes the entry it
        // handles.
        ArrayList<PreProvObject> pre = new ArrayList<>(List.of(new PreProvObject("tree/preprov/p.sh", dest.toString(), true)));
        ed = d.copy(url(dir.resolve("tree")), url(base), pre);
        assertEquals(0, ed.majorCode, ed.toString());
        assertEquals("S", Files.readString(base.resolve("tree/scripts/s.sh")));
        assertEquals("P", Files.readString(dest));
        assertFalse(Files.exists(base.resolve("tree/preprov/p.sh")));
    }

    @Test
    void failedLoginIsReported() throws Exception {
        Path wrong = dir.resolve("wrong_key");
        // A newly generated key with an empty passphrase, unknown to the target; this needs
        // ssh-keygen on the path.
        Process keygen = new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", wrong.toString()).start();
        assertEquals(0, keygen.waitFor());
        ExecutionDescriptor ed = deployer(wrong.toString()).executeScript(new URL("file:/bin/true"), null);
        // A rejected login is reported as major code 1 rather than thrown.
        assertEquals(1, ed.majorCode, ed.toString());
    }
}
