package org.ralrario.cloud.xenserver;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.ralrario.admin.*;
import org.ralrario.admin.gsa.*;
import org.ralrario.admin.zone.config.*;
import org.ralrario.grid.gsm.machines.isolation.*;
import org.ralrario.grid.gsm.machines.plugins.*;

import standin.*;

public class XenServerMachineProvisioningTest {

    private static final TimeUnit MINUTES = TimeUnit.MINUTES;
    private final Admin admin = new Admin();
    private final XenServerStandIn xenServer = new XenServerStandIn("secret", "template", admin);
    private final Map<String, String> properties = xenServer.properties();
    private final XenServerMachineProvisioning plugIn = plugIn();

    public XenServerMachineProvisioningTest() throws Exception {
    }

    @After
    public void stopXenServer() {
        xenServer.stop();
    }

    private XenServerMachineProvisioning plugIn() throws Exception {
        final XenServerMachineProvisioning plugIn = new XenServerMachineProvisioning();
        plugIn.setProperties(properties);
        plugIn.setAdmin(admin);
        plugIn.setElasticProcessingUnitMachineIsolation(new ElasticProcessingUnitMachineIsolation());
        plugIn.afterPropertiesSet();
        return plugIn;
    }

    private static String rejection(final XenServerMachineProvisioning plugIn) throws Exception {
        try {
            plugIn.afterPropertiesSet();
            return null;
        } catch (final IllegalStateException e) {
            return e.getMessage();
        }
    }

    @Test
    public void configures() throws Exception {
        assertEquals("[2048MB RAM, 2 CPU cores, 100MB on /]", plugIn.getCapacityOfSingleMachine() + "");
        properties.put("reserved-memory-capacity-per-machine-megabytes", "2048");
        assertEquals("reserved memory must be less than memory capacity", rejection(plugIn));
        plugIn.setElasticProcessingUnitMachineIsolation(null);
        assertEquals("isolation cannot be null", rejection(plugIn));
        assertEquals("config cannot be null", rejection(new XenServerMachineProvisioning()));
    }

    @Test
    public void startsMachinesInZones() throws Exception {
        final ExactZonesConfigurer zones = new ExactZonesConfigurer();
        assertEquals("127.0.1.1 [x, y]", plugIn.startMachine(1, MINUTES) + "");
        assertEquals("127.0.1.2 [a]", plugIn.startMachine(zones.create(), 1, MINUTES) + "");
        assertEquals("127.0.1.3 [b]", plugIn.startMachine(zones.create(), 1, MINUTES) + "");
        assertEquals("127.0.1.4 [c]", plugIn.startMachine(zones.addZone("c").create(), 1, MINUTES) + "");
    }

    @Test
    public void discoversAndStopsOnlyItsOwnMachines() throws Exception {
        final GridServiceAgent agent = plugIn.startMachine(1, MINUTES);
        final GridServiceAgent other = new GridServiceAgent(admin, "127.0.0.9", new ExactZonesConfigurer().create());
        assertEquals("[" + agent + "]", Arrays.toString(plugIn.getDiscoveredMachines(1, MINUTES)));
        assertFalse(plugIn.stopMachine(other, 1, MINUTES));
        assertTrue(plugIn.stopMachine(agent, 1, MINUTES));
        assertEquals("[]", XenUtils.getAllRelevantMachines(plugIn.getConfig()) + "");
    }

    @Test(timeout = 120000)
    public void removesOrphanMachines() throws Exception {
        plugIn.startMachine(1, MINUTES).shutdown();
        final GridServiceAgent kept = plugIn.startMachine(1, MINUTES);
        properties.put("orphan-machines-timeout-minutes", "1");
        final XenServerMachineProvisioning cleaner = plugIn();
        while (XenUtils.getAllRelevantMachines(plugIn.getConfig()).size() > 1) {
            Thread.sleep(1000);
        }
        cleaner.destroy();
        assertEquals("[" + kept + "]", Arrays.toString(plugIn.getDiscoveredMachines(1, MINUTES)));
    }

    @Test(expected = ElasticMachineProvisioningException.class)
    public void refusesWrongPassword() throws Exception {
        properties.put("xenserver-password", "wrong");
        plugIn.startMachine(1, MINUTES);
    }
}
