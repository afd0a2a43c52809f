// Stand-in for the grid's API.
package org.ralrario.grid.gsm.machines.isolation;

public class ElasticProcessingUnitMachineIsolation {
}
