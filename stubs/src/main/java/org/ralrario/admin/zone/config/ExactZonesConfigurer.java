// Stand-in for the grid's API.
package org.ralrario.admin.zone.config;

import java.util.*;

public class ExactZonesConfigurer {

    private final Set<String> zones = new LinkedHashSet<String>();

    public ExactZonesConfigurer addZone(String zone) {
        zones.add(zone);
        return this;
    }

    public ExactZonesConfigurer addZones(Collection<String> zones) {
        this.zones.addAll(zones);
        return this;
    }

    public ExactZonesConfig create() { return new ExactZonesConfig(zones); }
}
