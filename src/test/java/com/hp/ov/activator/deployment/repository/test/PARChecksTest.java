/*
 * Runs the four PAR checks (ordering, contents, configuration and instance) on PAR files that
 * TestPars builds in a temporary directory. Each check returns null when a PAR passes and a reason
 * string otherwise. The well-formed demo PAR must pass all four checks, and each other test alters
 * one part of the archive or its descriptor and expects the matching check to name it.
 */
package com.hp.ov.activator.deployment.repository.test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.PARUtil;
import com.hp.ov.activator.deployment.TestPars;
import com.hp.ov.activator.servicebuilder.model.PAR;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PARChecksTest {

    @TempDir
    Path dir;

    /**
     * Parses the file with PARUtil.getPAR and hands both to the check; String.valueOf turns a null
     * reason into the failure message.
     */
    static void assertFails(PARTest test, File file, String expected) throws Exception {
        String reason = test.check(file, PARUtil.getPAR(file));
        assertTrue(reason != null && reason.contains(expected), String.valueOf(reason));
    }

    @Test
    void goodParPassesEveryCheck() throws Exception {
        File file = TestPars.demo(dir);
        PAR par = PARUtil.getPAR(file);
        for (PARTest test : new PARTest[] { new OrderingPARTest(), new ContainPARTest(), new ConfigurationPARTest(), new InstancePARTest() }) {
            assertNull(test.check(file, par), test.getClass().getName());
        }
    }

    @Test
    void orderingReportsAnEntryOutOfPlace() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>(TestPars.entries());
        // Removing the script and adding it back moves it to the end of the LinkedHashMap's
        // insertion order, away from the section it belongs to.
        byte[] script = entries.remove("scripts/hello.sh");
        entries.put("scripts/hello.sh", script);
        File file = TestPars.par(dir, "order.par", TestPars.descriptor("demo", 1, "DemoPlugin", TestPars.TASKS, ""), entries);
        assertFails(new OrderingPARTest(), file, "scripts/hello.sh does not belong to a legal section");
    }

    @Test
    void containReportsMissingFiles() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>(TestPars.entries());
        // settings.properties is left out of the archive, which the contain check must report as
        // missing.
        entries.remove("files/conf/settings.properties");
        entries.put("README", new byte[0]);
        File file = TestPars.par(dir, "missing.par", TestPars.descriptor("demo", 1, "DemoPlugin", TestPars.TASKS, ""), entries);
        assertFails(new ContainPARTest(), file, "missing in the PAR");
    }

    @Test
    void configurationRejectsBlankInName() throws Exception {
        String xml = TestPars.descriptor("demo", 1, "DemoPlugin", TestPars.TASKS, "<config name=\"bad name\" value=\"x\"/>");
        assertFails(new ConfigurationPARTest(), TestPars.par(dir, "config.par", xml, TestPars.entries()), "bad name");
    }

    @Test
    void instanceChecksClassTasksAndLocking() throws Exception {
        // Each fixture gets its own file name, so the three archives coexist in the temporary
        // directory, and Helper as the class name fails the plugin-type check.
        File notPlugin = TestPars.par(dir, "a.par", TestPars.descriptor("demo", 1, "Helper", TestPars.TASKS, ""), TestPars.entries());
        assertFails(new InstancePARTest(), notPlugin, "not an instance of PARPlugin");

        // hello gains a second argument, which the instance check reports against its signature.
        String twoArgs = TestPars.TASKS.replace("<arg>who</arg>", "<arg>who</arg><arg>when</arg>");
        File signature = TestPars.par(dir, "b.par", TestPars.descriptor("demo", 1, "DemoPlugin", twoArgs, ""), TestPars.entries());
        assertFails(new InstancePARTest(), signature, "Atomic Task hello is not present or its signature is not valid");

        String locking = "<locking nolock=\"false\"><arg>2</arg></locking>";
        File lock = TestPars.par(dir, "c.par", TestPars.descriptor("demo", 1, "DemoPlugin", TestPars.TASKS, locking), TestPars.entries());
        assertFails(new InstancePARTest(), lock, "locking argument has been set at position 2");
    }
}
