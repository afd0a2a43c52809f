// Stand-in for the grid's API.
package org.ralrario.grid.gsm.machines.plugins;

import java.util.concurrent.*;

import org.ralrario.admin.gsa.*;
import org.ralrario.admin.zone.config.*;
import org.ralrario.grid.gsm.capacity.*;
import org.ralrario.grid.gsm.machines.isolation.*;

public interface ElasticMachineProvisioning {

    boolean isStartMachineSupported();

    GridServiceAgent startMachine(long duration, TimeUnit unit) throws Exception;

    GridServiceAgent startMachine(ExactZonesConfig zones, long duration, TimeUnit unit) throws Exception;

    boolean stopMachine(GridServiceAgent agent, long duration, TimeUnit unit) throws Exception;

    GridServiceAgent[] getDiscoveredMachines(long duration, TimeUnit unit) throws Exception;

    CapacityRequirements getCapacityOfSingleMachine();

    void setElasticProcessingUnitMachineIsolation(ElasticProcessingUnitMachineIsolation isolation);
}
