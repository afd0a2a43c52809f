// Stand-in for the grid's API.
package org.ralrario.grid.gsm.capacity;

public class CpuCapacityRequirement extends CapacityRequirement {

    public CpuCapacityRequirement(int cores) { super(cores + " CPU cores"); }
}
