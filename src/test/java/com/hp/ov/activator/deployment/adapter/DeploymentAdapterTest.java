package com.hp.ov.activator.deployment.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.LocalScriptDeployerFactory;
import com.hp.ov.activator.deployment.ScriptDeployer;
import com.hp.ov.activator.deployment.ScriptDeployerException;
import com.hp.ov.activator.deployment.TestPars;
import com.hp.ov.activator.deployment.repository.DeploymentException;
import com.hp.ov.activator.deployment.repository.PARRepository;
import com.hp.ov.activator.deployment.repository.TestDatabase;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.DoneRequestor;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.par.PARContextAdmin;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.resmgr.par.TransactionStateSaver;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.util.AttributeTable;
import com.hp.ov.activator.util.EncryptDecryptException;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adapter as the resource manager uses it: the demo PAR deployed into PostgreSQL, the local
 * deployer and 127.0.0.1 as the target.
 */
class DeploymentAdapterTest {

    /**
     * The fixed directory where the demo PAR's files land on the target. Tests that count setup
     * runs delete it first so that pre-provisioning runs again.
     */
    static final File TARGET = new File("/opt/OV/ServiceActivator/target/acme.demo");

    @TempDir
    Path dir;

    PARRepository parRepository;
    DeploymentAdapter adapter;
    /**
     * One pool manager per test instance, shared by every instance() call, so a pool created
     * through one context is still there for later calls in the same test.
     */
    PoolManager pools = new PoolManager();
    /**
     * Task state is keyed only by key; the type argument is ignored.
     */
    Map<Object, Object> state = new HashMap<>();
    List<Serializable> uploads = new ArrayList<>();
    /**
     * A one-element array so that the lambda below can set it.
     */
    boolean[] done = new boolean[1];

    AtomicTaskStateSaver saver = new AtomicTaskStateSaver() {
        public Object saveAtomicTaskState(Object key, Object value, int type) {
            return state.put(key, value);
        }

        public Object getAtomicTaskState(Object key, int type) {
            return state.get(key);
        }

        public boolean atomicTaskStateContainsKey(Object key, int type) {
            return state.containsKey(key);
        }
    };

    DoneRequestor requestor = () -> done[0] = true;
    /**
     * Each upload records only the data, in order; the key is dropped.
     */
    DataUploader uploader = (key, data) -> uploads.add(data);

    @BeforeEach
    void setUp() throws Exception {
        parRepository = TestPars.deployDemo(dir);
        adapter = newAdapter(new Logger(System.out));
    }

    @AfterEach
    void tearDown() {
        // Cleared so that the short poll interval and expiry set by the pool test cannot reach
        // adapters built in later tests.
        System.clearProperty("hpia.plugin_monitor_poll_interval");
        System.clearProperty("hpia.cache_expiration");
    }

    DeploymentAdapter newAdapter(Logger log) throws Exception {
        LocalScriptDeployerFactory sdf = new LocalScriptDeployerFactory();
        HashMap<String, String> config = new HashMap<>();
        // The local factory only requires that a username be present.
        config.put("username", "root");
        sdf.init(new AttributeTable(config));
        return new DeploymentAdapter(dir.toFile(), log, true, false, sdf, null);
    }

    Object[] instance(String xid) throws Exception {
        // Always asks for the demo task with job id 7, so a test can check both on the context.
        // The returned array holds the plug-in at index 3 and, at index 5, a Cacheable that is
        // handed back through putCachedObject.
        return adapter.getPARAndInstanceForAS("acme.hello", xid, saver, null, requestor, uploader, pools, "7");
    }

    static Object field(Object plugin, String name) throws Exception {
        // Reads public fields only; getField throws NoSuchFieldException for any other field.
        return plugin.getClass().getField(name).get(plugin);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 100 tries, about ten seconds, then returns anyway. Callers
        // assert the condition afterwards, so a timeout still fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void givesPluginInstancesForTasks() throws Exception {
        Object[] first = instance("xid-1");
        Object plugin = first[3];
        assertEquals("com.acme.demo.DemoPlugin", plugin.getClass().getName());
        // The plug-in class comes from the PAR's own class loader, even though DemoPlugin is also
        // on the test classpath.
        assertTrue(plugin.getClass().getClassLoader() instanceof PARClassLoader);
        assertEquals("hello", ((AttributeTable) field(plugin, "config")).getAttribute("greeting"));
        PARContext context = (PARContext) field(plugin, "context");
        assertEquals("acme.demo", context.getName());
        assertEquals("1.0.0", context.getVersion());
        // The context reports the XID and job id given in instance().
        assertEquals("xid-1", context.getXID());
        assertEquals("7", context.getJobId());

        // Handing the cache entry back while the XID is still held lets the same XID get the same
        // instance again.
        adapter.putCachedObject((Cacheable) first[5]);
        Object[] again = instance("xid-1");
        assertSame(plugin, again[3]);
        adapter.putCachedObject((Cacheable) again[5]);
        // After freeXID the instance goes back to the pool and is reused for a new XID, with its
        // context's XID updated. While xid-2 holds it, xid-3 gets a new instance.
        adapter.freeXID("xid-1");
        Object[] pooled = instance("xid-2");
        assertSame(plugin, pooled[3]);
        assertEquals("xid-2", context.getXID());
        assertNotSame(plugin, instance("xid-3")[3]);

        // An unknown task name raises a deployment error rather than returning null.
        assertThrows(DeploymentException.class, () -> adapter.getPARAndInstanceForAS("acme.nothing", "x", null, null, null, null, pools, "1"));
    }

    @Test
    void globalContextAnswersNamesAndResourcesOnly() throws Exception {
        DeploymentAdapter.PARPluginData data = adapter.getGlobalPARPluginData("acme.hello", "global", pools);
        // The global context carries the PAR's name and the given XID and can read PAR files by
        // name. It refuses script runs, state saving and XID changes.
        PARContextAdminGlobal global = (PARContextAdminGlobal) data.globalPARContext;
        assertEquals("acme.demo", global.getName());
        assertEquals("global", global.getXID());
        // The lookup uses the file element's name; the content is the archive's
        // files/conf/settings.properties.
        assertEquals("colour=blue\n", global.getResourceAsString("settings"));
        assertThrows(UnsupportedOperationException.class, () -> global.executeScript("hello.sh", "127.0.0.1", null));
        assertThrows(UnsupportedOperationException.class, () -> global.saveAtomicTaskState("k", "v", 0));
        assertThrows(UnsupportedOperationException.class, () -> global.setXID("other"));
    }

    @Test
    void runsScriptsAndCommandsOnTargets() throws Exception {
        // Removes the target directory so that the first script run deploys the PAR's files again
        // and runs setup.sh once.
        adapter._deleteTemp(TARGET);
        Object plugin = instance("xid")[3];
        PARContextAdmin context = (PARContextAdmin) field(plugin, "context");
        // The task is called by reflection because this DemoPlugin class comes from the PAR class
        // loader and cannot be cast to the test's copy.
        ExecutionDescriptor ed = (ExecutionDescriptor) plugin.getClass().getMethod("task_hello", int.class, String.class).invoke(plugin, 0, "world");
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.contains("<hello world> / hello it's here"), ed.toString());
        File log = new File(TARGET, "setup.log");
        // The first run on an empty target runs setup.sh exactly once, with the config values in
        // its environment.
        assertEquals(List.of("setup hello it's here"), Files.readAllLines(log.toPath()));

        // This three-argument overload passes no config values, so both print empty. The target is
        // already deployed, so setup.log still holds one line.
        ed = context.executeScript("hello.sh", "127.0.0.1", new String[] { "again" });
        assertTrue(ed.stdout.contains("<again> /  \n"), ed.toString());
        assertEquals(1, Files.readAllLines(log.toPath()).size());
        // Dropping the PAR from the cache makes the next run deploy again, which runs setup.sh a
        // second time.
        assertEquals(0, context.removeFromCache("acme.demo").majorCode);
        context.executeScript("hello.sh", "127.0.0.1", null);
        assertEquals(2, Files.readAllLines(log.toPath()).size());

        // An unknown script name throws. An unknown host only gives major code 1, with the lookup
        // error in the descriptor.
        assertThrows(PluginException.class, () -> context.executeScript("nothing.sh", "127.0.0.1", null));
        ed = context.executeScript("hello.sh", "no-such-host.invalid", null);
        assertEquals(1, ed.majorCode);
        assertTrue(ed.toString().contains("Unable to locate machine"), ed.toString());

        assertTrue(context.executeCommand("/bin/echo", "127.0.0.1", new String[] { "echoed" }, false).stdout.contains("echoed"));

        File source = Files.writeString(dir.resolve("source.txt"), "copied").toFile();
        File there = dir.resolve("there/copy.txt").toFile();
        // Copying to the target, here the same machine, creates the missing directory.
        assertEquals(0, context.copyToDest(source, "127.0.0.1", there).majorCode);
        assertEquals("copied", Files.readString(there.toPath()));
    }

    @Test
    void failedDeploymentIsTriedAgain() throws Exception {
        adapter._deleteTemp(TARGET);
        // Counts calls to the factory; only the first one fails.
        int[] calls = { 0 };
        LocalScriptDeployerFactory failingOnce = new LocalScriptDeployerFactory() {
            public ScriptDeployer getScriptDeployer(InetAddress address) throws ScriptDeployerException {
                if (calls[0]++ == 0) {
                    throw new ScriptDeployerException("not yet");
                }
                return super.getScriptDeployer(address);
            }
        };
        failingOnce.init(new AttributeTable(new HashMap<>(Map.of("username", "root"))));
        adapter = new DeploymentAdapter(dir.toFile(), new Logger(System.out), true, false, failingOnce, null);
        PARContext context = (PARContext) field(instance("xid")[3], "context");
        // The first deployer failure gives major code 1. The next run asks the factory again and
        // succeeds, so the failure is not remembered.
        assertEquals(1, context.executeScript("hello.sh", "127.0.0.1", null).majorCode);
        ExecutionDescriptor ed = context.executeScript("hello.sh", "127.0.0.1", new String[] { "again" });
        assertTrue(ed.stdout.contains("<again>"), ed.toString());
    }

    @Test
    void runsPreProvisionedScriptBelowTheTarget() throws Exception {
        adapter._deleteTemp(TARGET);
        PARContext context = (PARContext) field(instance("xid")[3], "context");
        // setup.sh is a pre-provisioning file, not a script element, yet it can be run by name.
        ExecutionDescriptor ed = context.executeScript("setup.sh", "127.0.0.1", null, true);
        assertEquals(0, ed.majorCode, ed.toString());
        // The first line comes from the deployment run, which sees greeting and note. The run by
        // name leaves both empty.
        assertEquals(List.of("setup hello it's here", "setup  "), Files.readAllLines(new File(TARGET, "setup.log").toPath()));
    }

    @Test
    void savesAndReadsData() throws Exception {
        PARContext context = (PARContext) field(instance("xid")[3], "context");
        HashMap<String, Integer> object = new HashMap<>(Map.of("answer", 42));
        // A null URL starts a new entry. The result is a db: URL, and saving also passes that URL
        // to the uploader.
        String url = context.saveData(null, object, "report", "a map", "application/java");
        assertTrue(url.startsWith("db:"), url);
        assertEquals(object, context.readDataAsObject(url, 0, 0));
        assertEquals(List.of(url), uploads);

        byte[] part0 = { 1, 2, 3 };
        byte[] part1 = { 4, 5 };
        // An empty URL also starts a new entry. A second part saved under the returned URL with
        // key 9 and index 1 keeps the same URL. Reading with 0, 0 returns the first part, and
        // reading with 9, 1 returns the second.
        String bytesUrl = context.saveData("", 9, part0, 0, "", "bytes", "application/octet-stream");
        assertEquals(bytesUrl, context.saveData(bytesUrl, 9, part1, 1, "", "bytes", "application/octet-stream"));
        assertArrayEquals(part0, context.readData(bytesUrl, 0, 0));
        assertArrayEquals(part1, context.readData(bytesUrl, 9, 1));
        assertArrayEquals(part1, (byte[]) context.readDataAsObject(bytesUrl, 9, 1));
        // Each new entry uploads once; adding a part to an existing URL does not upload again.
        assertEquals(2, uploads.size());

        // Saving under a non-db: URL fails, and so does reading an unknown id.
        assertThrows(PluginException.class, () -> context.saveData("file:1", object, "", "", ""));
        assertThrows(PluginException.class, () -> context.readData("db:999", 0, 0));
        context.uploadData("direct", "value");
        assertEquals("value", uploads.get(2));

        // Pointing the database URL at a closed port makes the read fail with an
        // InterruptedException. The finally restores the URL for later tests.
        System.setProperty("hpia.db.url", "jdbc:postgresql://127.0.0.1:1/test");
        try {
            assertThrows(InterruptedException.class, () -> context.readData(url, 0, 0));
        } finally {
            System.setProperty("hpia.db.url", TestDatabase.URL);
        }
    }

    @Test
    void encryptsPoolsAndHandsOnState() throws Exception {
        PARContext context = (PARContext) field(instance("xid")[3], "context");
        // Encryption round-trips, and text that is not a cipher text is rejected.
        String secret = context.encrypt("s3cret");
        assertEquals("s3cret", context.decrypt(secret));
        assertThrows(EncryptDecryptException.class, () -> context.decrypt("not a cipher text"));

        // No pool named devices exists yet. Creating it fills in the provider's plug-in name with
        // this PAR. With the value 1 given here, one connection exhausts the pool until it is
        // released, and then the same connection is handed back.
        assertThrows(PoolingException.class, () -> context.getConnection("devices"));
        PoolConnectionProviderConfigurationDescriptor provider = new PoolConnectionProviderConfigurationDescriptor();
        Connection c = context.getConnection(new PoolConfigurationDescriptor("devices", 1, List.of(provider)), false);
        assertEquals("acme.demo", provider.getPlugInName());
        assertThrows(PoolExhaustedException.class, () -> context.getConnection("devices"));
        context.releaseConnection(c);
        assertSame(c, context.getConnection("devices"));

        // State and the done request go straight to the objects given to the adapter in
        // instance().
        context.saveAtomicTaskState("step", "2", 0);
        assertEquals("2", state.get("step"));
        assertTrue(context.atomicTaskStateContainsKey("step", 0));
        context.setDoneRequested();
        assertTrue(done[0]);
    }

    @Test
    void pooledInstancesAreDestroyedWhenRedeployedExpiredOrShutDown() throws Exception {
        // The 200 ms poll interval is set before building the adapter that should use it, so a
        // redeploy is noticed quickly.
        System.setProperty("hpia.plugin_monitor_poll_interval", "200");
        adapter = newAdapter(new Logger(System.out));
        Object[] first = instance("xid");
        adapter.putCachedObject((Cacheable) first[5]);
        adapter.freeXID("xid");
        Thread.sleep(50);
        // Uploading the PAR again is a redeploy, after which the pooled instance is destroyed.
        parRepository.putPAR(TestPars.demo(dir));
        waitFor(() -> destroyed(first[3]));
        assertTrue(destroyed(first[3]));

        // A 300 ms expiry destroys the idle pooled instance without any redeploy.
        System.setProperty("hpia.cache_expiration", "300");
        adapter = newAdapter(new Logger(System.out));
        Object[] second = instance("xid");
        adapter.putCachedObject((Cacheable) second[5]);
        adapter.freeXID("xid");
        waitFor(() -> destroyed(second[3]));
        assertTrue(destroyed(second[3]));

        // Without expiry, the pooled instance survives until the shutdown call destroys it at
        // once.
        System.clearProperty("hpia.cache_expiration");
        adapter = newAdapter(new Logger(System.out));
        Object[] third = instance("xid");
        adapter.putCachedObject((Cacheable) third[5]);
        adapter.freeXID("xid");
        adapter.destroyPluginsFromGeneralPoolDueToShutdown();
        assertTrue(destroyed(third[3]));
    }

    /**
     * Reads the demo plug-in's public flag. Reflection errors are rethrown unchecked so that the
     * method can be used inside a BooleanSupplier.
     */
    static boolean destroyed(Object plugin) {
        try {
            return (Boolean) field(plugin, "destroyed");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
