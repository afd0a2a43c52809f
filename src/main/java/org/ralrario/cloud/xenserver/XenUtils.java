/*
 * Performs the plug-in's XenServer work through the XenAPI Java bindings: cloning and starting VMs
 * from a named template, listing the VMs whose name carries the configured prefix, reading their
 * start time and guest addresses, and shutting down and destroying them. Every XenServer access
 * goes through call, which opens a fresh connection and session, runs one callback and logs out,
 * so no connection state is kept between methods. Grid agents are tied to VMs only by comparing
 * each Machine's host address with the VM's guest network addresses. startMachine polls that match
 * until an agent appears or its deadline passes.
 */
package org.ralrario.cloud.xenserver;

import com.xensource.xenapi.*;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.ralrario.admin.*;
import org.ralrario.admin.gsa.*;
import org.ralrario.admin.machine.*;
import org.ralrario.admin.zone.config.*;

public class XenUtils {

    /**
     * A unit of work that is handed a connection already logged in. call logs out after it returns
     * or throws.
     */
    private abstract static class XenCall<T> {
        abstract T call(Connection c) throws Exception;
    }

    /**
     * Any exception, including a malformed URL, a failed login or a failure inside the callback,
     * comes out as XenServerException with the original as its cause and its toString as the
     * message.
     */
    private static <T> T call(final XenServerMachineProvisioningConfig config, XenCall<T> call)
            throws XenServerException {
        try {
            final Connection c = new Connection(new URL(config.getXenServerUrl()));
            Session.loginWithPassword(c, config.getXenServerUsername(), config.getXenServerPassword());
            try {
                return call.call(c);
            } finally {
                // Runs whether or not the callback threw. An exception thrown by logout replaces
                // the callback's result or exception.
                Session.logout(c);
            }
        } catch (final Exception e) {
            throw new XenServerException(e.toString(), e);
        }
    }

    public static GridServiceAgent startMachine(final XenServerMachineProvisioningConfig config,
            Admin admin, final ExactZonesConfig zones, long duration, TimeUnit unit)
            throws XenServerException, InterruptedException, TimeoutException {
        // The timeout is capped at Long.MAX_VALUE / 2 so that adding it to the current time cannot
        // overflow. For example, 1 minute gives end = now + 60000 ms.
        final long end = System.currentTimeMillis() + Math.min(unit.toMillis(duration), Long.MAX_VALUE / 2);
        final VM vm = call(config, new XenCall<VM>() {
            VM call(Connection c) throws Exception {
                for (final Map.Entry<VM, VM.Record> template : VM.getAllRecords(c).entrySet()) {
                    if (template.getValue().nameLabel.equals(config.getTemplateName())) {
                        // Only the first record whose name label equals the template name is
                        // cloned. The random UUID after the prefix keeps names distinct and lets
                        // getAllRelevantMachines match the clone later.
                        final VM vm = template.getKey().createClone(c, config.getMachineNamePrefix() + UUID.randomUUID());
                        vm.provision(c);
                        // The clone carries over the template flag. Clearing it is what lets
                        // getAllRelevantMachines, which skips templates, see the VM.
                        vm.setIsATemplate(c, false);
                        // The zones reach the guest as one comma-joined xenstore value, so [x, y]
                        // becomes "x,y" and an empty set becomes "".
                        vm.addToXenstoreData(c, "vm-data/zones", String.join(",", zones.getZones()));
                        // Starts the VM unpaused (start_paused false) and with force set to true.
                        vm.start(c, false, true);
                        return vm;
                    }
                }
                // Thrown inside the callback, so callers see it wrapped as XenServerException.
                throw new IllegalArgumentException("No template " + config.getTemplateName());
            }
        });
        // Polls every 100 ms, opening a new session each round to read the VM's current guest
        // addresses. It returns the agent of the first Machine whose host address equals one of
        // them. The address list stays empty while the VM has no guest metrics.
        while (System.currentTimeMillis() <= end) {
            for (final InetAddress address : getIPAddressesFromVM(config, vm)) {
                for (final Machine machine : admin.getMachines()) {
                    if (machine.getHostAddress().equals(address.getHostAddress())) {
                        return machine.getGridServiceAgent();
                    }
                }
            }
            Thread.sleep(100);
        }
        // Reached once the deadline passes with no matching Machine. The VM started above is not
        // shut down.
        throw new TimeoutException("No agent joined from " + vm);
    }

    /**
     * Returns, in Admin order, the agents of Machines whose host address belongs to a prefixed
     * non-template VM. Agents on any other host are left out.
     */
    public static GridServiceAgent[] getStartedAgents(final XenServerMachineProvisioningConfig config,
            Admin admin) throws XenServerException {
        final Map<String, VM> vms = vmsByAddress(config);
        final List<GridServiceAgent> agents = new ArrayList<GridServiceAgent>();
        for (final Machine machine : admin.getMachines()) {
            if (vms.containsKey(machine.getHostAddress())) {
                agents.add(machine.getGridServiceAgent());
            }
        }
        return agents.toArray(new GridServiceAgent[0]);
    }

    /**
     * Returns false, without any shutdown call, when no prefixed VM reports that address.
     */
    public static boolean shutdownMachineByIpAddress(final XenServerMachineProvisioningConfig config,
            String ipAddress, long duration, TimeUnit unit)
            throws XenServerException, TimeoutException {
        final VM vm = vmsByAddress(config).get(ipAddress);
        if (vm != null) {
            shutdownVM(config, vm, duration, unit);
        }
        return vm != null;
    }

    /**
     * A VM is relevant only if it is not a template and its name label starts with the configured
     * prefix. The source template is therefore excluded even if its name has the prefix.
     */
    public static Set<VM> getAllRelevantMachines(final XenServerMachineProvisioningConfig config)
            throws XenServerException {
        return call(config, new XenCall<Set<VM>>() {
            Set<VM> call(Connection c) throws Exception {
                final Set<VM> vms = new HashSet<VM>();
                for (final Map.Entry<VM, VM.Record> vm : VM.getAllRecords(c).entrySet()) {
                    if (!vm.getValue().isATemplate && vm.getValue().nameLabel.startsWith(config.getMachineNamePrefix())) {
                        vms.add(vm.getKey());
                    }
                }
                return vms;
            }
        });
    }

    /**
     * Reads the start time from the VM's metrics object.
     */
    public static Date getStartTimeFromVM(final XenServerMachineProvisioningConfig config, final VM vm)
            throws XenServerException {
        return call(config, new XenCall<Date>() {
            Date call(Connection c) throws Exception {
                return vm.getMetrics(c).getStartTime(c);
            }
        });
    }

    public static List<InetAddress> getIPAddressesFromVM(final XenServerMachineProvisioningConfig config,
            final VM vm) throws XenServerException {
        return call(config, new XenCall<List<InetAddress>>() {
            List<InetAddress> call(Connection c) throws Exception {
                final List<InetAddress> addresses = new ArrayList<InetAddress>();
                final VMGuestMetrics metrics = vm.getGuestMetrics(c);
                // A VM that has no guest metrics yet, seen as a null reference, gives an empty
                // list. Otherwise every value in the networks map is resolved, and a value that
                // cannot be resolved fails as XenServerException.
                for (final String address : metrics.isNull() ? new HashSet<String>() : metrics.getNetworks(c).values()) {
                    addresses.add(InetAddress.getByName(address));
                }
                return addresses;
            }
        });
    }

    /**
     * Shutdown comes before destroy in one session, because XenServer does not destroy a VM that
     * is still running.
     */
    public static void shutdownVM(final XenServerMachineProvisioningConfig config, final VM vm,
            long duration, TimeUnit unit) throws XenServerException, TimeoutException {
        call(config, new XenCall<Void>() {
            Void call(Connection c) throws Exception {
                vm.shutdown(c);
                vm.destroy(c);
                return null;
            }
        });
    }

    /**
     * Maps each guest address of every relevant VM to that VM. If two VMs report the same address,
     * the VM iterated last from the HashSet wins. This costs one session for the listing plus one
     * per VM.
     */
    private static Map<String, VM> vmsByAddress(final XenServerMachineProvisioningConfig config)
            throws XenServerException {
        final Map<String, VM> vms = new HashMap<String, VM>();
        for (final VM vm : getAllRelevantMachines(config)) {
            for (final InetAddress address : getIPAddressesFromVM(config, vm)) {
                vms.put(address.getHostAddress(), vm);
            }
        }
        return vms;
    }
}
