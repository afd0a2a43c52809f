/*
 * Reads the plug-in's settings from a string map by fixed keys. Numeric settings become ints, and
 * comma lists become trimmed zone lists.
 */
package org.ralrario.cloud.xenserver;

import java.util.*;

import org.ralrario.admin.zone.config.*;
import org.ralrario.grid.gsm.capacity.*;

public class XenServerMachineProvisioningConfig {

    /**
     * The map is held as given rather than copied, so later puts into the caller's map show
     * through every getter.
     */
    private final Map<String, String> properties;

    public XenServerMachineProvisioningConfig(final Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getProperties() { return properties; }

    /**
     * This and the other string settings are null when their key is absent.
     */
    public String getXenServerUrl() { return properties.get("xenserver-url"); }

    public String getXenServerUsername() { return properties.get("xenserver-username"); }

    public String getXenServerPassword() { return properties.get("xenserver-password"); }

    public String getTemplateName() { return properties.get("template-name"); }

    public String getMachineNamePrefix() { return properties.get("machine-name-prefix"); }

    public int getMemoryCapacityPerMachineInMB() { return number("memory-capacity-per-machine-megabytes"); }

    public int getNumberOfCpuCoresPerMachine() { return number("number-of-cpu-cores-per-machine"); }

    public int getDriveCapacityPerMachineInMB() { return number("drive-capacity-per-machine-megabytes"); }

    /**
     * Only memory is reserved. The value is in megabytes and defaults to 0, so "512" gives a 512MB
     * RAM requirement.
     */
    public CapacityRequirements getReservedCapacityPerMachine() {
        return new CapacityRequirements(
                new MemoryCapacityRequirement(Long.valueOf(number("reserved-memory-capacity-per-machine-megabytes"))));
    }

    public int getOrphanMachinesTimeoutMinutes() { return number("orphan-machines-timeout-minutes"); }

    public ExactZonesConfig getGridServiceAgentZones() {
        return new ExactZonesConfigurer().addZones(zones("grid-service-agent-zones")).create();
    }

    /**
     * Returns null rather than an empty list when no zone is set, for example when the key is
     * missing or holds only " , ".
     */
    public List<String> getRoundRobinZones() {
        final List<String> zones = zones("round-robin-zones");
        return zones.isEmpty() ? null : zones;
    }

    /**
     * A missing key counts as 0. A value that is not a plain decimal integer, such as "2.5" or "
     * 2", makes Integer.parseInt throw NumberFormatException.
     */
    private int number(final String key) {
        return Integer.parseInt(properties.getOrDefault(key, "0"));
    }

    /**
     * Splits on commas, trims each part and drops blank parts, so "x, y" gives [x, y] and "a,,b"
     * gives [a, b]. Duplicates are kept, and the order follows the string.
     */
    private List<String> zones(final String key) {
        final List<String> zones = new ArrayList<String>();
        for (final String zone : properties.getOrDefault(key, "").split(",")) {
            if (!zone.trim().isEmpty()) {
                zones.add(zone.trim());
            }
        }
        return zones;
    }
}
