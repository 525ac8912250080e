/*
 * Builds PAR archives in memory and on disk for the tests. Descriptor text and an ordered map of
 * entries are packed into jar bytes with the descriptor first, then written to a file in the given
 * directory. The demo builders combine these with fixed content. One of them also loads the
 * written file into a freshly prepared database through new repositories.
 */
package com.hp.ov.activator.deployment;

import com.acme.demo.DemoPlugin;
import com.acme.demo.Helper;
import com.hp.ov.activator.deployment.repository.PARRepository;
import com.hp.ov.activator.deployment.repository.ServiceRepository;
import com.hp.ov.activator.deployment.repository.TestDatabase;
import com.hp.ov.activator.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Builds plug-in archives for the tests: the demo PAR, with DemoPlugin under classes/ and
 * Helper in lib/util.jar, and variants of it.
 */
public class TestPars {

    /**
     * One exportable task with a single argument; variants can pass other task elements in its
     * place.
     */
    public static final String TASKS = "<task name=\"hello\" description=\"Says hello\" mode=\"0\" exportable=\"true\"><arg>who</arg></task>";

    /**
     * Every descriptor shares the namespace, package, three config values, script, file,
     * pre-provisioning and jar elements. Only the name, major version, class, tasks and trailing
     * extra elements vary; extra must be well-formed XML or empty. The note value contains an
     * apostrophe, which the script tests use to check quoting on the way to the target.
     */
    public static String descriptor(String name, int major, String className, String tasks, String extra) {
        return "<par><name>" + name + "</name><namespace>acme</namespace><description>Demo plug-in</description>"
                + "<version major=\"" + major + "\" minor=\"0\" revision=\"0\"/><package>com.acme.demo</package>"
                + "<class>" + className + "</class><config name=\"greeting\" value=\"hello\"/>"
                + "<config name=\"target\" value=\"127.0.0.1\"/><config name=\"note\" value=\"it's here\"/>" + tasks
                + "<script name=\"hello.sh\" file=\"hello.sh\"/>"
                + "<file name=\"settings\" file=\"conf/settings.properties\"/>"
                + "<preprov name=\"setup.sh\" file=\"setup.sh\" dest=\"setup.sh\" executable=\"true\"/>"
                + "<jar name=\"util\" file=\"util.jar\"/>" + extra + "</par>";
    }

    public static byte[] classBytes(Class<?> c) throws Exception {
        // The compiled class file is read from beside the class on the test classpath. If it were
        // missing, getResourceAsStream would give null and readAllBytes would throw a
        // NullPointerException.
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    /** The entries of the demo PAR after its descriptor, in archive order, with directory entries as jar tools write them. */
    public static Map<String, byte[]> entries() throws Exception {
        // Contents of lib/util.jar: the Helper class the demo plug-in calls, and a plain text
        // resource.
        Map<String, byte[]> lib = new LinkedHashMap<>();
        lib.put("com/acme/demo/Helper.class", classBytes(Helper.class));
        lib.put("helper.txt", "from the lib jar".getBytes(StandardCharsets.UTF_8));
        Map<String, byte[]> e = new LinkedHashMap<>();
        // Linked maps keep insertion order, so each directory entry comes before the files in it.
        // An empty array gives a directory entry with no content.
        e.put("preprov/", new byte[0]);
        // Appends one line per run to setup.log beside the script, with the lower-case greeting
        // and note variables; the adapter tests count those lines.
        e.put("preprov/setup.sh", "#!/bin/sh\necho \"setup $greeting $note\" >> \"$(dirname \"$0\")/setup.log\"\n".getBytes(StandardCharsets.UTF_8));
        e.put("files/", new byte[0]);
        e.put("files/conf/settings.properties", "colour=blue\n".getBytes(StandardCharsets.UTF_8));
        e.put("scripts/", new byte[0]);
        // Prints each argument in angle brackets, then the two config values read from the
        // environment, so tests can see how arguments split and how values are quoted.
        e.put("scripts/hello.sh", "#!/bin/sh\nprintf '<%s>' \"$@\"\necho \" / $ACTIVATOR_GREETING $ACTIVATOR_NOTE\"\n".getBytes(StandardCharsets.UTF_8));
        e.put("classes/com/acme/demo/DemoPlugin.class", classBytes(DemoPlugin.class));
        e.put("classes/com/acme/demo/data.properties", "answer=42".getBytes(StandardCharsets.UTF_8));
        e.put("lib/util.jar", jar(lib));
        return e;
    }

    /**
     * Entries are written in the map's iteration order, each closed before the next begins.
     */
    public static byte[] jar(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                jar.write(e.getValue());
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Writes a PAR holding the descriptor followed by the entries. */
    public static File par(Path dir, String fileName, String descriptor, Map<String, byte[]> entries) throws Exception {
        Map<String, byte[]> all = new LinkedHashMap<>();
        // The descriptor is put first so it is the archive's first entry. A same-named key in
        // entries would replace its content but keep it first.
        all.put("META-INF/par.xml", descriptor.getBytes(StandardCharsets.UTF_8));
        all.putAll(entries);
        File f = dir.resolve(fileName).toFile();
        // Any file of the same name in the directory is overwritten.
        Files.write(f.toPath(), jar(all));
        return f;
    }

    public static File demo(Path dir) throws Exception {
        return par(dir, "demo.par", descriptor("demo", 1, "DemoPlugin", TASKS, ""), entries());
    }

    /** Deploys the demo PAR into a freshly loaded database. */
    public static PARRepository deployDemo(Path dir) throws Exception {
        // Each call builds new repositories on TestDatabase.fresh() and uploads a newly written
        // demo.par. Tests that call it start from the same deployed demo PAR.
        Logger log = new Logger(System.out);
        PARRepository repository = new PARRepository(dir.toFile(), log);
        repository.setServiceRepository(new ServiceRepository(dir.toFile(), log, repository, TestDatabase.fresh()));
        repository.putPAR(demo(dir));
        return repository;
    }
}
