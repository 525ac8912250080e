package com.hp.ov.activator.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.util.AttributeTable;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SSHScriptDeployerTest extends RemoteDeployerTest {

    static SSHScriptDeployerFactory factory(String identity) throws Exception {
        SSHScriptDeployerFactory factory = new SSHScriptDeployerFactory();
        factory.init(new AttributeTable(config(identity)));
        return factory;
    }

    ScriptDeployer deployer(String identity) throws Exception {
        return factory(identity).getScriptDeployer(InetAddress.getByName("127.0.0.1"));
    }

    @Test
    void factoryRequiresUsernameThenIdentity() throws Exception {
        HashMap<String, String> config = new HashMap<>();
        for (String name : new String[] { "username", "identity" }) {
            ScriptDeployerException e = assertThrows(ScriptDeployerException.class,
                    () -> new SSHScriptDeployerFactory().init(new AttributeTable(config)));
            assertEquals("Required parameter \"" + name + "\" not received in call to SSHScriptDeployerFactory.init()", e.getMessage());
            config.put(name, config(IDENTITY).get(name));
        }
        assertEquals(5000L, deployer(IDENTITY).getTimeout());
    }

    @Test
    void runsAParScriptThroughThePluginContext() throws Exception {
        TestPars.deployDemo(dir);
        Logger log = new Logger(System.out);
        new DeploymentAdapter(dir.toFile(), log, true, false, factory(IDENTITY), null)._deleteTemp(new File("/opt/OV/ServiceActivator/target/acme.demo"));
        DeploymentAdapter adapter = new DeploymentAdapter(dir.toFile(), log, true, false, factory(IDENTITY), null);
        Object plugin = adapter.getPARAndInstanceForAS("acme.hello", "xid", null, null, null, null, null, "1")[3];
        ExecutionDescriptor ed = (ExecutionDescriptor) plugin.getClass().getMethod("task_hello", int.class, String.class).invoke(plugin, 0, "world");
        assertEquals(0, ed.majorCode, ed.toString());
        assertTrue(ed.stdout.startsWith("hello world / "), ed.toString());
    }
}
