/*
 * Tests deploying, reading and deleting PAR archives through PARRepository, with a
 * ServiceRepository over a fresh test database. setUp wires the two repositories to each other and
 * takes the ServiceActivationBean from the service repository, which the tests use to read back
 * what was stored. The deploy helper builds a demo archive with a given task list and puts it.
 * Putting a second file for the same plug-in replaces its tasks, and compound services that call
 * those tasks are checked for their status after the redeploy or delete.
 */
package com.hp.ov.activator.deployment.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.TestPars;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.servicebuilder.model.FunctionalService;
import com.hp.ov.activator.servicebuilder.model.PAR;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PARRepositoryTest {

    /**
     * Appends a second task, bye, to the shared task list, which already holds hello with one
     * argument, who.
     */
    static final String TWO_TASKS = TestPars.TASKS
            + "<task name=\"bye\" description=\"Says bye\" mode=\"0\" exportable=\"true\"><arg>who</arg></task>";

    @TempDir
    Path dir;

    PARRepository parRepository;
    ServiceRepository services;
    ServiceActivationBean bean;
    DataSource ds;

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets a fresh database so that plugins and services do not carry over between
        // tests.
        ds = TestDatabase.fresh();
        Logger log = new Logger(System.out);
        parRepository = new PARRepository(dir.toFile(), log);
        services = new ServiceRepository(dir.toFile(), log, parRepository, ds);
        // The two repositories refer to each other, so the link back is set only after both exist.
        parRepository.setServiceRepository(services);
        bean = services.getServiceActivationBean();
    }

    File deploy(String fileName, String tasks) throws Exception {
        // Every archive built here is plug-in demo at major version 1 with class DemoPlugin; only
        // the file name and the task list differ.
        File file = TestPars.par(dir, fileName, TestPars.descriptor("demo", 1, "DemoPlugin", tasks, ""), TestPars.entries());
        parRepository.putPAR(file);
        return file;
    }

    static String names(ServiceDescriptor[] tasks) {
        List<String> names = new ArrayList<>();
        for (ServiceDescriptor t : tasks) {
            names.add(t.name);
        }
        // Sorting makes the result independent of fetch order, for example "[bye, hello]".
        names.sort(null);
        return names.toString();
    }

    @Test
    void putPARStoresThePluginAndItsTasks() throws Exception {
        File file = deploy("demo.par", TWO_TASKS);
        int id = bean.fetchPluginIdByName("demo", "acme");
        // The stored plugin data is byte for byte the deployed archive.
        assertArrayEquals(Files.readAllBytes(file.toPath()), bean.fetchPluginByName("demo", "acme", 1, 0, 0).pluginData);
        assertEquals("[bye, hello]", names(bean.fetchServicesByPluginID(id)));
        ServiceDescriptor hello = bean.fetchServiceByName("hello", "acme");
        assertEquals("who", ((ParameterDescriptor) hello.inputParameters.get(0)).name);
        assertEquals("Says hello", hello.description);
    }

    @Test
    void putPARRefusesAParThatFailsACheck() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>(TestPars.entries());
        // Removing the hello script makes the archive fail the check named in the expected
        // message.
        entries.remove("scripts/hello.sh");
        File file = TestPars.par(dir, "bad.par", TestPars.descriptor("demo", 1, "DemoPlugin", TestPars.TASKS, ""), entries);
        DeploymentException e = assertThrows(DeploymentException.class, () -> parRepository.putPAR(file));
        assertTrue(e.getMessage().contains("ContainPARTest failed"), e.getMessage());
        // A refused archive leaves nothing behind: the file is deleted and no plugin row exists,
        // so fetchAllPlugins returns null rather than an empty array.
        assertFalse(file.exists());
        assertEquals(-1, bean.fetchPluginIdByName("demo", "acme"));
        assertNull(bean.fetchAllPlugins());
    }

    @Test
    void redeployRemovesAndUpdatesTasks() throws Exception {
        deploy("demo.par", TWO_TASKS);
        // greet is a compound service whose single call passes who to hello.
        services.deployFunctional(ServiceRepositoryTest.compound("greet", new String[] { "who" }, "hello:who"));

        // The second archive drops bye and gives hello a second argument, when.
        deploy("demo2.par", TestPars.TASKS.replace("<arg>who</arg>", "<arg>who</arg><arg>when</arg>"));
        int id = bean.fetchPluginIdByName("demo", "acme");
        assertEquals("[hello]", names(bean.fetchServicesByPluginID(id)));
        assertEquals(2, bean.fetchServiceByName("hello", "acme").inputParameters.size());
        // greet still calls hello with one argument, so its status becomes 2, the invalidated
        // state these tests look for.
        assertEquals(2, bean.fetchServiceByName("greet", "acme").status.value);
    }

    @Test
    void redeployingAnInvalidatedCompoundStoresItsNewCalls() throws Exception {
        deploy("demo.par", TWO_TASKS);
        services.deployFunctional(ServiceRepositoryTest.compound("greet", new String[] { "who" }, "hello:who"));
        deploy("demo2.par", TWO_TASKS.replace("<arg>who</arg></task><task name=\"bye\"", "<arg>who</arg><arg>when</arg></task><task name=\"bye\""));

        // Redeploying greet with calls that match the new signatures stores both calls and brings
        // its status back to 1.
        services.deployFunctional(ServiceRepositoryTest.compound("greet", new String[] { "who", "when" }, "hello:who,when", "bye:who"));
        ServiceDescriptor greet = bean.fetchServiceByName("greet", "acme");
        assertEquals(1, greet.status.value);
        assertEquals(2, greet.serviceCalls.size());
        assertEquals(2, ((ServiceCallDescriptor) greet.serviceCalls.get(0)).callParameters.size());
        // Enabling the repaired compound must not throw.
        services.enableService("greet", "acme", Boolean.TRUE);
    }

    @Test
    void deletingAParLeavesItsCallersInvalidatedUntilRedeployed() throws Exception {
        deploy("demo.par", TWO_TASKS);
        FunctionalService check = ServiceRepositoryTest.compound("check", new String[] { "who" }, "hello:who", "bye:who");
        services.deployFunctional(check);
        services.deployFunctional(ServiceRepositoryTest.compound("greet", new String[] { "who" }, "hello:who"));

        // deletePAR returns the qualified names of the compound services that call the removed
        // tasks; the TreeSet fixes their order.
        assertEquals("[acme.check, acme.greet]", new TreeSet<>(List.of(parRepository.deletePAR("acme.demo", 1, 0, 0))).toString());
        assertThrows(Exception.class, () -> bean.fetchServiceByName("bye", "acme"));
        // A second ServiceRepository over the same directory and database shows the invalidated
        // status was stored, not only held in memory.
        ServiceRepository reread = new ServiceRepository(dir.toFile(), new Logger(System.out), parRepository, ds);
        for (Object o : reread.listServices()) {
            assertEquals(2, ((ServiceDescriptor) o).status.value);
        }
        assertEquals(2, reread.listServices().length);
        // greet is deleted so that only check is deployed again after the archive returns.
        services.deleteService("greet", "acme");

        deploy("demo2.par", TWO_TASKS);
        services.deployFunctional(check);
        // With the archive back, the unchanged check definition stores both of its calls again.
        assertEquals(2, bean.fetchServiceByName("check", "acme").serviceCalls.size());
        services.enableService("check", "acme", Boolean.TRUE);
    }

    @Test
    void deletesReadsAndListsPARs() throws Exception {
        File file = deploy("demo.par", TestPars.TASKS);
        byte[] bytes = bean.fetchPluginByName("demo", "acme", 1, 0, 0).pluginData;
        assertArrayEquals(bytes, parRepository.getDataForPAR("acme.demo", 1, 0, 0));
        // A version that is not stored yields null rather than an exception.
        assertNull(parRepository.getDataForPAR("acme.demo", 9, 0, 0));

        PAR[] full = parRepository.listPARs(true);
        assertEquals("DemoPlugin", full[0].getClassName());
        PAR[] brief = parRepository.listPARs(false);
        assertEquals("acme.demo", brief[0].getName());
        assertEquals(1, brief[0].getMajor());

        // Deleting a version that is not deployed raises DeploymentException.
        DeploymentException e = assertThrows(DeploymentException.class, () -> parRepository.deletePAR("acme.demo", 2, 0, 0));
        assertTrue(e.getMessage().contains("was not found"), e.getMessage());
        parRepository.deletePAR("acme.demo", 1, 0, 0);
        assertEquals(-1, bean.fetchPluginIdByName("demo", "acme"));
        assertThrows(Exception.class, () -> bean.fetchServiceByName("hello", "acme"));
        // With the only archive gone, listPARs returns null rather than an empty array.
        assertNull(parRepository.listPARs(false));
    }
}
