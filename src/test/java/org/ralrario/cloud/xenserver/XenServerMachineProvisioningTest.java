package org.ralrario.cloud.xenserver;

import static java.util.concurrent.TimeUnit.MINUTES;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;
import org.ralrario.admin.*;
import org.ralrario.admin.gsa.*;
import org.ralrario.admin.zone.config.*;

import standin.*;

public class XenServerMachineProvisioningTest {

    private final Admin admin = new Admin();
    private final XenServerStandIn xenServer = new XenServerStandIn("secret", "template", admin);
    /**
     * Tests change settings by putting into this map and then re-running afterPropertiesSet or
     * building another plug-in from it.
     */
    private final Map<String, String> properties = xenServer.properties();
    private final XenServerMachineProvisioning plugIn = Example.plugIn(admin, properties);

    public XenServerMachineProvisioningTest() throws Exception {
    }

    @After
    public void stopXenServer() {
        xenServer.stop();
    }

    @Test
    public void configures() throws Exception {
        assertEquals("[2048MB RAM, 2 CPU cores, 100MB on /]", plugIn.getCapacityOfSingleMachine() + "");
        // Reserving the full 2048 MB out of a 2048 MB capacity must be rejected.
        properties.put("reserved-memory-capacity-per-machine-megabytes", "2048");
        try {
            plugIn.afterPropertiesSet();
            fail();
        } catch (final IllegalStateException e) {
            assertEquals("reserved memory must be less than memory capacity", e.getMessage());
        }
    }

    @Test
    public void startsMachinesInZones() throws Exception {
        final ExactZonesConfigurer zones = new ExactZonesConfigurer();
        assertEquals("127.0.1.1 [x, y]", plugIn.startMachine(1, MINUTES) + "");
        // With an empty zone set, the expected zones come from round-robin-zones: a first, then b.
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
        // Shutting the agent down removes its Machine from the Admin while its VM stays, which
        // leaves that VM as an orphan.
        plugIn.startMachine(1, MINUTES).shutdown();
        final GridServiceAgent kept = plugIn.startMachine(1, MINUTES);
        properties.put("orphan-machines-timeout-minutes", "1");
        // A second plug-in with a one-minute orphan timeout is expected to remove the orphan VM.
        // The loop waits until only the kept VM is left, bounded by the 120 s test timeout.
        final XenServerMachineProvisioning cleaner = Example.plugIn(admin, properties);
        while (XenUtils.getAllRelevantMachines(plugIn.getConfig()).size() > 1) {
            Thread.sleep(1000);
        }
        cleaner.destroy();
        assertEquals("[" + kept + "]", Arrays.toString(plugIn.getDiscoveredMachines(1, MINUTES)));
    }

    @Test(expected = XenServerException.class)
    public void refusesWrongPassword() throws Exception {
        properties.put("xenserver-password", "wrong");
        plugIn.startMachine(1, MINUTES);
    }
}
