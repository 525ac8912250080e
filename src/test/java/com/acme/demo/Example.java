package com.acme.demo;

import com.hp.ov.activator.deployment.LocalScriptDeployerFactory;
import com.hp.ov.activator.deployment.TestPars;
import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.deployment.repository.PARRepository;
import com.hp.ov.activator.deployment.repository.ServiceRepository;
import com.hp.ov.activator.deployment.repository.TestDatabase;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.util.AttributeTable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * The README example: does the resource manager's part for the demo PAR's task acme.hello.
 * It recreates the schema in the database test on 127.0.0.1:5432 and logs to standard error.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("demo");
        Logger log = new Logger(System.err);

        // Deploy the demo PAR (DemoPlugin, its script hello.sh, ...) into the database.
        PARRepository repository = new PARRepository(dir.toFile(), log);
        repository.setServiceRepository(new ServiceRepository(dir.toFile(), log, repository, TestDatabase.fresh()));
        repository.putPAR(TestPars.demo(dir));

        // An adapter that runs scripts on this machine.
        LocalScriptDeployerFactory deployers = new LocalScriptDeployerFactory();
        HashMap<String, String> config = new HashMap<>();
        config.put("username", System.getProperty("user.name"));
        deployers.init(new AttributeTable(config));
        DeploymentAdapter adapter = new DeploymentAdapter(dir.toFile(), log, true, false, deployers, null);

        // Ask for the plug-in of task acme.hello and run the task.
        Object plugin = adapter.getPARAndInstanceForAS("acme.hello", "example", null, null, null, null, new PoolManager(), "1")[3];
        ExecutionDescriptor result = (ExecutionDescriptor) plugin.getClass()
                .getMethod("task_hello", int.class, String.class).invoke(plugin, 0, "world");
        System.out.println(result);
        System.exit(0);
    }
}
