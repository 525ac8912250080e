package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.deployment.LocalScriptDeployerFactory;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.util.AttributeTable;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;

/**
 * Run under jboss-modules by ParUrlTest: asks the adapter for the demo task's plug-in and
 * prints, for each resource name given, the URL its class loader gives with the bytes of
 * getResourceAsStream, then each URL of getResources with the bytes read from it.
 */
public class ParUrlMain {

    public static void main(String[] args) throws Exception {
        LocalScriptDeployerFactory sdf = new LocalScriptDeployerFactory();
        HashMap<String, String> config = new HashMap<>();
        config.put("username", "root");
        sdf.init(new AttributeTable(config));
        DeploymentAdapter adapter = new DeploymentAdapter(new File(args[0]), new Logger(System.err), false, false, sdf, null);
        Object plugin = adapter.getPARAndInstanceForAS("acme.hello", "xid", null, null, null, null, null, "1")[3];
        ClassLoader loader = plugin.getClass().getClassLoader();
        for (int i = 1; i < args.length; i++) {
            try (InputStream in = loader.getResourceAsStream(args[i])) {
                System.out.println(loader.getResource(args[i]) + " => " + new String(in.readAllBytes()));
            }
            for (URL url : Collections.list(loader.getResources(args[i]))) {
                try (InputStream in = url.openStream()) {
                    System.out.println("all: " + url + " => " + new String(in.readAllBytes()));
                }
            }
        }
        System.exit(0);
    }
}
