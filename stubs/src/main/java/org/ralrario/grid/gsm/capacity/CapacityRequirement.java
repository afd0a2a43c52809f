// Stand-in for the grid's API.
package org.ralrario.grid.gsm.capacity;

public abstract class CapacityRequirement {

    private final String text;

    protected CapacityRequirement(String text) { this.text = text; }

    public Class<?> getType() { return getClass(); }

    @Override
    public String toString() { return text; }
}
