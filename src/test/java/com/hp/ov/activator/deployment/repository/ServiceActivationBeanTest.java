/*
 * Tests ServiceActivationBean directly on a fresh test database. The tests create, read, change
 * and remove atomic and compound services, store plugins, and open connections. The static helpers
 * build descriptors in namespace "ns": atomic ones carry a plugin id and no calls, and compound
 * ones carry plugin id -1 and a list of calls. Each parameter's description is its name plus "
 * description". The last two tests build a bean from host, port and database details, and open the
 * system connection named by the hpia.db.url property.
 */
package com.hp.ov.activator.deployment.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceActivationBeanTest {

    ServiceActivationBean bean;

    @BeforeEach
    void setUp() throws Exception {
        bean = new ServiceActivationBean(TestDatabase.fresh());
    }

    static ArrayList<ParameterDescriptor> params(String... names) {
        ArrayList<ParameterDescriptor> list = new ArrayList<>();
        for (String n : names) {
            // The third constructor argument is true for every parameter built here.
            list.add(new ParameterDescriptor(n, n + " description", true));
        }
        return list;
    }

    static ServiceDescriptor atomic(String name, int pluginID, String... params) {
        // Atomic services pass null for their calls and carry the given plugin id.
        return new ServiceDescriptor(0, name, "ns", name + " task", 0, params(params), null, true, pluginID);
    }

    static ServiceCallDescriptor call(String name, String... params) {
        // A call names its target task in namespace "ns".
        return new ServiceCallDescriptor(0, name, "ns", null, params(params), 0, true, true);
    }

    static List<String> names(Collection<?> services) {
        List<String> names = new ArrayList<>();
        for (Object o : services) {
            names.add(((ServiceDescriptor) o).name);
        }
        names.sort(null);
        return names;
    }

    @Test
    void createsFetchesAndRemovesServices() throws Exception {
        bean.createService(atomic("start", 7, "host", "port"));
        bean.createService(atomic("stop", 7, "host"));
        // restart is compound, with plugin id -1 and two calls, stop then start. The calls come
        // back in that order, so index 1 is start.
        ServiceDescriptor compound = new ServiceDescriptor(0, "restart", "ns", "compound", 0, params("host", "port"),
                new ArrayList<>(List.of(call("stop", "host"), call("start", "host", "port"))), true, -1);
        bean.createService(compound);

        ServiceDescriptor start = bean.fetchServiceByName("start", "ns");
        assertEquals(List.of("host", "port"), List.of(((ParameterDescriptor) start.inputParameters.get(0)).name,
                ((ParameterDescriptor) start.inputParameters.get(1)).name));
        assertEquals(7, start.pluginID);
        assertEquals("start", bean.fetchServiceById(start.id).name);

        ServiceDescriptor restart = bean.fetchServiceByName("restart", "ns");
        assertEquals(2, restart.serviceCalls.size());
        ServiceCallDescriptor second = (ServiceCallDescriptor) restart.serviceCalls.get(1);
        assertEquals("start", second.name);
        assertEquals(2, second.callParameters.size());
        assertTrue(second.atomic);

        assertEquals(List.of("restart", "start", "stop"), names(bean.fetchAllServices()));
        // Only start and stop carry plugin id 7; restart, with -1, is not counted.
        assertEquals(2, bean.fetchServicesByPluginID(7).length);

        // One service is removed by name and one by id. Afterwards only stop remains, and fetching
        // restart fails with a message naming the task and its namespace.
        bean.removeServiceByName("restart", "ns");
        bean.removeService(start.id);
        assertEquals(List.of("stop"), names(bean.fetchAllServices()));
        Exception e = assertThrows(Exception.class, () -> bean.fetchServiceByName("restart", "ns"));
        assertTrue(e.getMessage().contains("Unable to find task restart with namespace ns"), e.getMessage());
    }

    @Test
    void changesReachTheDatabase() throws Exception {
        bean.createService(atomic("start", 7, "host"));
        bean.createService(atomic("stop", 7, "host"));
        bean.createService(new ServiceDescriptor(0, "restart", "ns", "compound", 0, params("host"),
                new ArrayList<>(List.of(call("stop", "host"))), true, -1));

        // Renames stop to halt with description "halts" and status 0. A status-0 service drops out
        // of fetchAvailableServices, which then lists only restart and start.
        bean.changeServiceBasicData("stop", "ns", "halt", "ns", "halts", null, Integer.valueOf(0));
        ServiceDescriptor halt = bean.fetchServiceByName("halt", "ns");
        assertEquals("halts", halt.description);
        assertEquals(0, halt.status.value);
        assertEquals(List.of("restart", "start"), names(bean.fetchAvailableServices()));

        // With name, namespace and description passed as null, only the status changes. Statuses 1
        // and 2 are accepted, and 3 is refused with BadDataException.
        bean.changeServiceBasicData("halt", "ns", null, null, null, null, Integer.valueOf(1));
        assertEquals(1, bean.fetchServiceByName("halt", "ns").status.value);
        bean.changeServiceBasicData("halt", "ns", null, null, null, null, Integer.valueOf(2));
        assertEquals(2, bean.fetchServiceByName("halt", "ns").status.value);
        assertThrows(BadDataException.class,
                () -> bean.changeServiceBasicData("start", "ns", null, null, null, null, Integer.valueOf(3)));

        // The input parameters are replaced as a whole, so start now has two. An empty list is
        // refused.
        bean.changeInputParameters("start", "ns", params("host", "timeout"));
        assertEquals(2, bean.fetchServiceByName("start", "ns").inputParameters.size());
        assertThrows(BadDataException.class, () -> bean.changeInputParameters("start", "ns", new ArrayList<>()));

        // Replacing restart's calls leaves a single call, to start, where stop was.
        bean.changeCallingServices("restart", "ns", new ArrayList<>(List.of(call("start", "host"))));
        ServiceDescriptor restart = bean.fetchServiceByName("restart", "ns");
        assertEquals(1, restart.serviceCalls.size());
        assertEquals("start", ((ServiceCallDescriptor) restart.serviceCalls.get(0)).name);
    }

    @Test
    void storesPlugins() throws Exception {
        // 0xff is cast to byte (-1), so the round trip also checks that a negative byte survives.
        byte[] data = { 1, 2, 3, (byte) 0xff };
        int id = bean.createNewPlugin(new PARDescriptor(0, "demo", "acme", "Demo", 1, 0, 0, null, data, "Demo", "com.acme"));
        // A second plugin with the same name and namespace is refused, even at another major
        // version.
        assertThrows(Exception.class,
                () -> bean.createNewPlugin(new PARDescriptor(0, "demo", "acme", "Again", 2, 0, 0, null, data, "Demo", null)));
        assertEquals(id, bean.fetchPluginIdByName("demo", "acme"));
        // An unknown plugin name yields -1 rather than an exception.
        assertEquals(-1, bean.fetchPluginIdByName("other", "acme"));

        PARDescriptor stored = bean.fetchPluginByName("demo", "acme", 1, 0, 0);
        assertArrayEquals(data, stored.pluginData);
        assertEquals("com.acme", stored.packagename);
        Exception e = assertThrows(Exception.class, () -> bean.fetchPluginByName("demo", "acme", 9, 0, 0));
        assertTrue(e.getMessage().contains("Unable to find plugin demo"), e.getMessage());

        // The short pause lets lastUpdated after the change be strictly later than the stored
        // value.
        Thread.sleep(20);
        stored.pluginData = new byte[] { 9 };
        bean.changePluginData(stored);
        PARDescriptor changed = bean.fetchPluginByName("demo", "acme", 1, 0, 0);
        assertArrayEquals(new byte[] { 9 }, changed.pluginData);
        assertTrue(changed.lastUpdated.after(stored.lastUpdated));

        // After the only plugin is removed, fetchAllPlugins returns null, not an empty array.
        assertEquals(1, bean.fetchAllPlugins().length);
        bean.removePlugin(id);
        assertNull(bean.fetchAllPlugins());
    }

    @Test
    void worksOnConnectionDetails() throws Exception {
        bean.createService(atomic("start", 7, "host"));
        // This bean opens its own connection from user, empty password, host, port and database
        // name. It sees the service created through the data-source bean, so both reach the same
        // database.
        ServiceActivationBean details = new ServiceActivationBean(TestDatabase.USER, "", "127.0.0.1", "5432", "test");
        assertEquals(List.of("start"), names(details.fetchAllServices()));
        assertEquals(-1, details.fetchPluginIdByName("demo", "acme"));
    }

    @Test
    void systemConnectionFromProperties() throws Exception {
        // The connection obtained here has auto-commit off and answers isValid within two seconds.
        try (Connection con = DBUtils.getSystemDBConnection(false)) {
            assertTrue(!con.getAutoCommit() && con.isValid(2));
        }
        // The URL is pointed at port 1, which the test expects to be unreachable, so getting a
        // connection fails with RMConnectivityException. finally puts the URL back for the other
        // tests.
        System.setProperty("hpia.db.url", "jdbc:postgresql://127.0.0.1:1/test");
        try {
            assertThrows(RMConnectivityException.class, () -> DBUtils.getSystemDBConnection(true));
        } finally {
            System.setProperty("hpia.db.url", TestDatabase.URL);
        }
    }
}
