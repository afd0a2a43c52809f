// Stand-in for the grid's API.
package org.ralrario.grid.gsm.capacity;

public class MemoryCapacityRequirement extends CapacityRequirement {

    private final long memoryInMB;

    public MemoryCapacityRequirement() { this(0L); }

    public MemoryCapacityRequirement(Long memoryInMB) {
        super(memoryInMB + "MB RAM");
        this.memoryInMB = memoryInMB;
    }

    public long getMemoryInMB() { return memoryInMB; }
}
