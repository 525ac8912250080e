/*
 * Tests ServiceRepository on a freshly loaded database and a temporary directory that holds one
 * PAR with two atomic tasks, hello and bye, each taking the argument who. setUp links the PAR and
 * service repositories before deploying the PAR, and compound builds compound tasks from short
 * call strings. The tests act through the repository and read the results back through its
 * ServiceActivationBean.
 */
package com.hp.ov.activator.deployment.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.TestPars;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.servicebuilder.model.AtomicService;
import com.hp.ov.activator.servicebuilder.model.FunctionalService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRepositoryTest {

    @TempDir
    Path dir;

    ServiceRepository services;
    ServiceActivationBean bean;
    DataSource database;

    @BeforeEach
    void setUp() throws Exception {
        Logger log = new Logger(System.out);
        PARRepository parRepository = new PARRepository(dir.toFile(), log);
        database = TestDatabase.fresh();
        services = new ServiceRepository(dir.toFile(), log, parRepository, database);
        // The link is made before putPAR, and the tests later find both of the PAR's tasks through
        // services: hello from TestPars.TASKS and bye from the inline element.
        parRepository.setServiceRepository(services);
        parRepository.putPAR(TestPars.par(dir, "demo.par", TestPars.descriptor("demo", 1, "DemoPlugin",
                TestPars.TASKS + "<task name=\"bye\" description=\"Says bye\" mode=\"0\" exportable=\"true\"><arg>who</arg></task>", ""),
                TestPars.entries()));
        bean = services.getServiceActivationBean();
    }

    /**
     * Each call string has the form called:args, with the args split on commas, so "greet:who,who"
     * calls greet with two arguments both named who. A string without a colon throws
     * ArrayIndexOutOfBoundsException, and the task and all its calls sit in namespace acme.
     */
    static FunctionalService compound(String name, String[] params, String... calledAndArgs) {
        ArrayList<ServiceCallDescriptor> calls = new ArrayList<>();
        for (String c : calledAndArgs) {
            String[] parts = c.split(":");
            calls.add(new ServiceCallDescriptor(0, parts[0], "acme", null, ServiceActivationBeanTest.params(parts[1].split(",")), 0, true, true));
        }
        return new FunctionalService(new ServiceDescriptor(0, name, "acme", name + " compound", 0,
                ServiceActivationBeanTest.params(params), calls, true, -1));
    }

    @Test
    void listsAndCachesTasks() throws Exception {
        services.deployFunctional(compound("greet", new String[] { "who" }, "hello:who", "bye:who"));
        // The count is three: the two atomic tasks from the PAR plus greet.
        assertEquals(3, services.listServices().length);
        // Element 0 holds the atomic tasks and element 1 the compound ones, so the casts below
        // depend on that order.
        Object[] cached = services.cacheAllServices();
        AtomicService[] atomic = (AtomicService[]) cached[0];
        FunctionalService[] functional = (FunctionalService[]) cached[1];
        assertEquals(2, atomic.length);
        assertArrayEquals(new String[] { "who" }, atomic[0].getArgs());
        assertEquals(1, functional.length);
        assertEquals("greet", functional[0].getName());
        assertEquals(2, functional[0].getCalledServices().size());
    }

    @Test
    void enablesAndDisablesTasks() throws Exception {
        services.enableService("hello", "acme", Boolean.FALSE);
        assertEquals(0, bean.fetchServiceByName("hello", "acme").status.value);
        services.enableService("hello", "acme", Boolean.TRUE);
        assertEquals(1, bean.fetchServiceByName("hello", "acme").status.value);
        // Setting the last field to 2 gives bye the same status value that the deletion test reads
        // on a task whose callee was removed, and enableService then refuses bye.
        bean.changeServiceBasicData("bye", "acme", null, null, null, null, Integer.valueOf(2));
        ServiceManagerException e = assertThrows(ServiceManagerException.class, () -> services.enableService("bye", "acme", Boolean.TRUE));
        assertTrue(e.getMessage().contains("Task is INVALID"), e.getMessage());
    }

    @Test
    void deploysCompoundTasks() throws Exception {
        services.deployFunctional(compound("greet", new String[] { "who" }, "hello:who"));
        // Deploying under an existing name replaces the task, so greet ends with the second
        // version's two parameters and two calls.
        services.deployFunctional(compound("greet", new String[] { "who", "x" }, "hello:who", "bye:x"));
        ServiceDescriptor greet = bean.fetchServiceByName("greet", "acme");
        assertEquals(2, greet.inputParameters.size());
        assertEquals(2, greet.serviceCalls.size());

        // outer passes two arguments, matching greet's current two parameters.
        services.deployFunctional(compound("outer", new String[] { "who" }, "greet:who,who"));
        // If greet called outer while outer calls greet, the two would form a cycle, so this
        // deploy is refused.
        ServiceManagerException e = assertThrows(ServiceManagerException.class,
                () -> services.deployFunctional(compound("greet", new String[] { "who" }, "outer:who")));
        assertTrue(e.getMessage().contains("cannot call itself"), e.getMessage());
        // hello takes one argument, so passing who twice fails the count check.
        e = assertThrows(ServiceManagerException.class,
                () -> services.deployFunctional(compound("wrong", new String[] { "who" }, "hello:who,who")));
        assertTrue(e.getMessage().contains("does not have the right number of parameters"), e.getMessage());

        // Pointing outer at hello breaks the chain, so greet may now call outer, and outer calling
        // greet would close the cycle again.
        services.deployFunctional(compound("outer", new String[] { "who" }, "hello:who"));
        services.deployFunctional(compound("greet", new String[] { "who" }, "outer:who"));
        e = assertThrows(ServiceManagerException.class,
                () -> services.deployFunctional(compound("outer", new String[] { "who" }, "greet:who")));
        assertTrue(e.getMessage().contains("cannot call itself"), e.getMessage());
    }

    @Test
    void deletesCompoundTasksOnly() throws Exception {
        services.deployFunctional(compound("greet", new String[] { "who" }, "hello:who"));
        services.deployFunctional(compound("outer", new String[] { "who" }, "greet:who"));
        // Deleting greet returns the namespace-qualified names of the compound tasks that called
        // it.
        assertEquals(List.of("acme.outer"), List.of(services.deleteService("greet", "acme")));
        assertThrows(Exception.class, () -> bean.fetchServiceByName("greet", "acme"));
        // outer survives the deletion, but its status becomes 2 because its callee is gone.
        assertEquals(2, bean.fetchServiceByName("outer", "acme").status.value);
        assertEquals(0, services.deleteService("outer", "acme").length);

        // This second repository has no PAR repository but shares the directory and database, and
        // the first repository then deletes a task it never deployed itself.
        ServiceRepository other = new ServiceRepository(dir.toFile(), new Logger(System.out), null, database);
        other.deployFunctional(compound("elsewhere", new String[] { "who" }, "hello:who"));
        services.deleteService("elsewhere", "acme");
        // greet now calls bye, so nothing calls hello, and the refusal below comes from hello
        // being atomic; it is raised as DeploymentException rather than ServiceManagerException.
        services.deployFunctional(compound("greet", new String[] { "who" }, "bye:who"));
        DeploymentException e = assertThrows(DeploymentException.class, () -> services.deleteService("hello", "acme"));
        assertTrue(e.getMessage().contains("not a compound task"), e.getMessage());
    }
}
