// Stand-in for the grid's API.
package org.ralrario.admin.gsa;

import org.ralrario.admin.*;
import org.ralrario.admin.machine.*;
import org.ralrario.admin.zone.config.*;

public class GridServiceAgent {

    private final Admin admin;
    private final Machine machine;
    private final ExactZonesConfig zones;

    public GridServiceAgent(Admin admin, String hostAddress, ExactZonesConfig zones) {
        this.admin = admin;
        this.zones = zones;
        this.machine = new Machine(hostAddress, this);
        admin.getMachines().add(machine);
    }

    public Machine getMachine() { return machine; }

    public void shutdown() { admin.getMachines().remove(machine); }

    @Override
    public String toString() { return machine.getHostAddress() + " " + zones.getZones(); }
}
