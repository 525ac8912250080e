/*
 * Checks how PAR archives built by TestPars are read into their model. It covers the descriptor
 * fields, the optional locking and interpreter elements, a jar with no descriptor, and the
 * printout of main. Reading from a file leaves the plug-in data empty. Reading the definition from
 * bytes keeps the whole archive and the given modification time.
 */
package com.hp.ov.activator.deployment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.servicebuilder.model.AtomicService;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PARUtilTest {

    @TempDir
    Path dir;

    @Test
    void readsTheDescriptor() throws Exception {
        File file = TestPars.demo(dir);
        PAR par = PARUtil.getPAR(file);
        assertEquals("acme.demo", par.getFullName());
        // The demo descriptor sets major 1, minor 0 and revision 0.
        assertEquals("1.0.0", par.getMajor() + "." + par.getMinor() + "." + par.getRevision());
        assertEquals("com.acme.demo", par.getPackage());
        assertEquals("DemoPlugin", par.getClassName());
        // The demo descriptor has no deployment or locking element, so these are the values read
        // when both are absent: deployment 1 and no lock.
        assertEquals(1, par.getDeployment());
        assertTrue(par.getNoLock());
        assertEquals("greeting", par.getConfigParams()[0].attribute);
        AtomicService task = (AtomicService) par.getAtomicServices().get(0);
        assertEquals("acme", task.getNameSpace());
        assertArrayEquals(new String[] { "who" }, task.getArgs());
        PARFile settings = (PARFile) par.getPARFiles().get(0);
        // The path is taken from the file attribute; it leaves out the files/ folder that holds
        // the entry in the archive.
        assertEquals("conf/settings.properties", settings.getInPARFile().toString());
        PARFile setup = (PARFile) par.getPARPreprov().get(0);
        assertEquals("setup.sh", setup.getDestPath());
        assertTrue(setup.isExecutable());
        // The demo script element has no interpreter attribute, which gives null.
        assertNull(((PARFile) par.getPARScripts().get(0)).getInterpreter());
        assertNull(par.getPluginData());

        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("demo", PARUtil.getPAR(bytes).getName());
        // 1234 is only checked to come back unchanged.
        PAR stored = PARUtil.getPARDefinition(bytes, 1234L);
        assertArrayEquals(bytes, stored.getPluginData());
        assertEquals(1234L, stored.getLastModifiedTime());
    }

    @Test
    void readsOptionalElements() throws Exception {
        // Adds deployment 0 and a locking element with nolock false and two integer args. The
        // script element is rewritten so that it names an interpreter.
        String xml = TestPars.descriptor("locked", 2, "DemoPlugin", TestPars.TASKS,
                "<deployment>0</deployment><locking nolock=\"false\"><arg>1</arg><arg>2</arg></locking>")
                .replace("<script name=\"hello.sh\" file=\"hello.sh\"/>", "<script name=\"hello.sh\" file=\"hello.sh\" interpreter=\"/bin/sh\"/>");
        PAR par = PARUtil.getPAR(TestPars.par(dir, "locked.par", xml, TestPars.entries()));
        assertEquals(0, par.getDeployment());
        assertFalse(par.getNoLock());
        assertArrayEquals(new int[] { 1, 2 }, par.getLockingArgs());
        assertEquals("/bin/sh", ((PARFile) par.getPARScripts().get(0)).getInterpreter());
    }

    @Test
    void jarWithoutDescriptorGivesNull() throws Exception {
        // A valid jar whose only entry is a class, with no META-INF/par.xml.
        byte[] jar = TestPars.jar(Map.of("classes/A.class", new byte[] { 1 }));
        assertNull(PARUtil.getPAR(jar));
        assertNull(PARUtil.getPARDefinition(jar, 0L));
    }

    @Test
    void mainPrintsTheDescriptor() throws Exception {
        File file = TestPars.demo(dir);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a capturing stream and restored in finally. Without that, a
        // failing main would leave later tests writing into this buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            PARUtil.main(new String[] { file.getPath() });
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("PAR demo in namespace acme, version 1.0.0"), text);
        assertTrue(text.contains("Task: hello[who]"), text);
        assertTrue(text.contains("files: settings (conf/settings.properties)"), text);
    }
}
