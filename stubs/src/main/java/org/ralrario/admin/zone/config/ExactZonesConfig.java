// Stand-in for the grid's API.
package org.ralrario.admin.zone.config;

import java.util.*;

public class ExactZonesConfig {

    private final Set<String> zones;

    public ExactZonesConfig(Set<String> zones) { this.zones = zones; }

    public Set<String> getZones() { return zones; }
}
