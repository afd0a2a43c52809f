// Stand-in for the grid's API.
package org.ralrario.grid.gsm.capacity;

import java.util.*;

public class CapacityRequirements {

    private final CapacityRequirement[] requirements;

    public CapacityRequirements(CapacityRequirement... requirements) { this.requirements = requirements; }

    public CapacityRequirement getRequirement(Class<?> type) {
        for (CapacityRequirement requirement : requirements) {
            if (requirement.getType() == type) {
                return requirement;
            }
        }
        return null;
    }

    @Override
    public String toString() { return Arrays.toString(requirements); }
}
