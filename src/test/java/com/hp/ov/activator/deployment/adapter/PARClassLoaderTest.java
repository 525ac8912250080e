/*
 * Tests the PAR class loader against a demo archive that TestPars builds in a per-test temporary
 * directory. Each test builds a fresh archive and wraps it in a loader, made either from the file
 * with its parsed PAR or from the file alone. The tests check which loader defines a class, how
 * resources are read by name, and what main prints. The file-only loader is also checked on a
 * truncated archive and again after the full bytes are written back.
 */
package com.hp.ov.activator.deployment.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.PARUtil;
import com.hp.ov.activator.deployment.TestPars;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.par.PluginException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PARClassLoaderTest {

    @TempDir
    Path dir;

    @Test
    void loadsClassesFromTheArchiveAndFallsBack() throws Exception {
        File file = TestPars.demo(dir);
        PARClassLoader loader = new PARClassLoader(file, PARUtil.getPAR(file));
        Class<?> plugin = loader.loadClass("com.acme.demo.DemoPlugin");
        // DemoPlugin is defined by this loader itself rather than by its parent.
        assertSame(loader, plugin.getClassLoader());
        assertTrue(plugin.getDeclaredConstructor().newInstance() instanceof PARPlugin);
        assertSame(loader, loader.loadClass("com.acme.demo.Helper").getClassLoader());
        // A class that is not in the archive, here the test's own helper, comes from the parent,
        // so the same Class object is returned.
        assertSame(TestPars.class, loader.loadClass(TestPars.class.getName()));
        // A name found neither in the archive nor through the parent ends in
        // ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("com.acme.demo.Missing"));
    }

    @Test
    void readsResources() throws Exception {
        File file = TestPars.demo(dir);
        PARClassLoader loader = new PARClassLoader(file, PARUtil.getPAR(file));
        // The '#' separates a jar inside the archive from an entry inside that nested jar.
        assertEquals("from the lib jar", new String(loader.getPARResource("lib/util.jar#helper.txt", false)));
        assertEquals("colour=blue\n", new String(loader.getPARResource("settings")));
        // Unknown names raise PluginException instead of returning null, both at top level and
        // inside the nested jar.
        assertThrows(PluginException.class, () -> loader.getPARResource("unknown"));
        assertThrows(PluginException.class, () -> loader.getPARResource("lib/util.jar#unknown.txt", false));
    }

    @Test
    void loaderOfAFileAloneFindsNoResourcesAndRereadsAFailedArchive() throws Exception {
        File file = TestPars.demo(dir);
        byte[] whole = Files.readAllBytes(file.toPath());
        // Reading as ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset. If
        // "lib/util.jar" starts at offset 300, bytes 0 to 319 are kept and the archive is
        // truncated.
        int cut = new String(whole, StandardCharsets.ISO_8859_1).indexOf("lib/util.jar") + 20;
        Files.write(file.toPath(), Arrays.copyOf(whole, cut));
        PARClassLoader loader = new PARClassLoader(file);
        // With the archive unreadable, Helper is still found, but through another loader.
        assertNotSame(loader, loader.loadClass("com.acme.demo.Helper").getClassLoader());
        Files.write(file.toPath(), whole);
        // Once the bytes are restored, the same loader defines Helper itself, so the failed read
        // was not kept and the archive is read again.
        assertSame(loader, loader.loadClass("com.acme.demo.Helper").getClassLoader());
        // A loader built from the file alone yields no resource URLs, even for a name the archive
        // holds.
        assertFalse(loader.getResources("com/acme/demo/data.properties").hasMoreElements());
    }

    @Test
    void mainLoadsAndInstantiates() throws Exception {
        File file = TestPars.demo(dir);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for an auto-flushing buffer so the other thread's output can be
        // polled; the original stream is restored in finally.
        System.setOut(new PrintStream(printed, true));
        // main runs on its own thread because it pauses after printing. The catch swallows the
        // exception raised when that pause is interrupted.
        Thread main = new Thread(() -> {
            try {
                PARClassLoader.main(new String[] { file.getPath(), "com.acme.demo.DemoPlugin" });
            } catch (Exception e) {
                // interrupted in its closing pause
            }
        });
        try {
            main.start();
            // Polls at most 100 times at 50 ms, about five seconds in all, until the RESULT line
            // appears.
            for (int i = 0; i < 100 && !printed.toString().contains("RESULT:"); i++) {
                Thread.sleep(50);
            }
        } finally {
            // The interrupt ends main's closing pause, and join waits for the thread before
            // System.out is put back.
            main.interrupt();
            main.join();
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("RESULT: class com.acme.demo.DemoPlugin, PARClassLoader"), printed.toString());
    }
}
