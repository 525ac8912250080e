/*
 * Runs the shared remote and context tests through the ssh factory, and checks the order in which
 * that factory asks for its required settings.
 */
package com.hp.ov.activator.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.ov.activator.util.AttributeTable;

import java.net.InetAddress;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SSHScriptDeployerTest extends RemoteDeployerTest {

    ScriptDeployerFactory factory(String identity) throws Exception {
        SSHScriptDeployerFactory factory = new SSHScriptDeployerFactory();
        factory.init(new AttributeTable(config(identity)));
        return factory;
    }

    @Test
    void factoryRequiresUsernameThenIdentity() throws Exception {
        HashMap<String, String> config = new HashMap<>();
        // Username is checked before identity. Each pass adds the name that just failed, so init
        // would succeed after both passes.
        for (String name : new String[] { "username", "identity" }) {
            ScriptDeployerException e = assertThrows(ScriptDeployerException.class,
                    () -> new SSHScriptDeployerFactory().init(new AttributeTable(config)));
            assertEquals("Required parameter \"" + name + "\" not received in call to SSHScriptDeployerFactory.init()", e.getMessage());
            config.put(name, config(IDENTITY).get(name));
        }
        // The full config includes timeout 5000. Asking twice for the same address must return the
        // same deployer.
        ScriptDeployerFactory factory = factory(IDENTITY);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        assertSame(factory.getScriptDeployer(local), factory.getScriptDeployer(local));
        assertEquals(5000L, factory.getScriptDeployer(local).getTimeout());
    }
}
