// Stand-in for the grid's API.
package org.ralrario.grid.gsm.capacity;

public class DriveCapacityRequirement extends CapacityRequirement {

    public DriveCapacityRequirement(String drive, Long megabytes) { super(megabytes + "MB on " + drive); }
}
