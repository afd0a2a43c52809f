/*
 * Acquires and releases grid machines as XenServer virtual machines for the grid service manager,
 * handing all VM work to XenUtils. Setup needs setProperties to build the config and
 * setElasticProcessingUnitMachineIsolation to supply the isolation before afterPropertiesSet
 * validates them. afterPropertiesSet then creates the prefixed logger and, when an orphan timeout
 * is set, schedules a repeating sweep that shuts down VMs whose addresses match no grid machine.
 * The startMachine overloads settle the zones to use before starting a VM. stopMachine shuts down
 * the agent and then its VM within one shared deadline, and destroy stops the sweep thread.
 */
package org.ralrario.cloud.xenserver;

import com.xensource.xenapi.VM;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralrario.admin.Admin;
import org.ralrario.admin.gsa.GridServiceAgent;
import org.ralrario.admin.machine.Machine;
import org.ralrario.admin.zone.config.ExactZonesConfig;
import org.ralrario.admin.zone.config.ExactZonesConfigurer;
import org.ralrario.core.bean.Bean;
import org.ralrario.grid.gsm.PrefixLog;
import org.ralrario.grid.gsm.capacity.CapacityRequirement;
import org.ralrario.grid.gsm.capacity.CapacityRequirements;
import org.ralrario.grid.gsm.capacity.CpuCapacityRequirement;
import org.ralrario.grid.gsm.capacity.DriveCapacityRequirement;
import org.ralrario.grid.gsm.capacity.MemoryCapacityRequirement;
import org.ralrario.grid.gsm.machines.isolation.ElasticProcessingUnitMachineIsolation;
import org.ralrario.grid.gsm.machines.plugins.ElasticMachineProvisioning;
import org.ralrario.grid.gsm.machines.plugins.ElasticMachineProvisioningException;

/**
 * An implementation of {@link ElasticMachineProvisioning} which uses XenServer for acquiring and
 * releasing machines.
 * 
 */
public class XenServerMachineProvisioning implements ElasticMachineProvisioning, Bean {

    /**
     * Created only in afterPropertiesSet, so the zone-taking startMachine and the sweep, which
     * both log, need that call to have run first.
     */
    private Log logger;
    /**
     * Shared across calls; getAndIncrement gives each caller its own value, and taking it modulo
     * the zone count cycles through the sorted round robin zones.
     */
    private final AtomicInteger roundRobinIndex = new AtomicInteger(0);

    /**
     * a thread that periodically calls terminateOrphanMachines().
     */
    private ScheduledExecutorService cleanupThread = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    return new Thread(r, "XenServer cleanup thread");
                }
            });

    /**
     * Replaced as a whole by each setProperties call and read by every provisioning method.
     */
    private XenServerMachineProvisioningConfig config;
    private Admin admin;
    private ElasticProcessingUnitMachineIsolation isolation;

    @Override
    public void afterPropertiesSet() throws Exception {

        if (config == null) {
            throw new IllegalStateException("config cannot be null");
        }

        // The isolation is required here because its string becomes the prefix of every log line
        // below.
        if (isolation == null) {
            throw new IllegalStateException("isolation cannot be null");
        }

        logger = new PrefixLog("[ " + isolation.toString() + "] ", LogFactory.getLog(this.getClass()));

        // This assumes the reserved capacity holds a memory requirement.
        if (((MemoryCapacityRequirement) config.getReservedCapacityPerMachine().getRequirement(
                new MemoryCapacityRequirement().getType())).getMemoryInMB() >= config
                .getMemoryCapacityPerMachineInMB()) {
            // Equal values are rejected too: 2048 MB reserved against a 2048 MB capacity per
            // machine would leave no memory for anything else.
            throw new IllegalStateException("reserved memory must be less than memory capacity");
        }

        // A zero or negative timeout disables the sweep. Otherwise the timeout sets the first
        // delay, the pause between runs and the minimum VM age. For example, 30 minutes gives 1800
        // seconds for all three, measured from the end of each run.
        if (config.getOrphanMachinesTimeoutMinutes() > 0) {
            // start periodic cleanup thread
            this.cleanupThread.scheduleWithFixedDelay(new Runnable() {

                @Override
                public void run() {
                    // Every exception is caught because an exception escaping a task run by a
                    // ScheduledExecutorService cancels all of that task's later runs.
                    try {
                        terminateOrphanMachines(config
                                .getOrphanMachinesTimeoutMinutes() * 60, TimeUnit.SECONDS);
                    } catch (ElasticMachineProvisioningException e) {
                        logger.warn("Failed destroying orphan machines", e);
                    } catch (InterruptedException e) {
                        logger.info("Interrupted while destroying orphan machines", e);
                    } catch (Exception e) {
                        logger.error("Unexpected exception", e);
                    }
                }

            }, config.getOrphanMachinesTimeoutMinutes() * 60, config
                    .getOrphanMachinesTimeoutMinutes() * 60, TimeUnit.SECONDS);
        }
    }

    @Override
    public void destroy() throws Exception {
        // shutdownNow interrupts a sweep that is running, which reaches the InterruptedException
        // branch and is logged at info level.
        this.cleanupThread.shutdownNow();
    }

    /**
     * Called by GSM in order to get all the values provided by GSM to the configuration file.
     */
    @Override
    public Map<String, String> getProperties() {
        return config.getProperties();
    }

    @Override
    public void setAdmin(Admin admin) {
        this.admin = admin;
    }

    /**
     * Called by GSM
     */
    @Override
    public void setProperties(Map<String, String> properties) {
        // Each call builds a fresh config from the given map, discarding any earlier one.
        config = new XenServerMachineProvisioningConfig(properties);
    }

    /**
     * Shuts down the agent and then the vm with the agent's ip address.
     */
    @Override
    public boolean stopMachine(final GridServiceAgent agent, final long duration,
            final TimeUnit unit) throws ElasticMachineProvisioningException,
            InterruptedException, TimeoutException {

        boolean removed = false;

        // The deadline is fixed before the agent shutdown, so time spent there comes out of the
        // VM's budget. With 60 seconds and an agent shutdown taking 15 seconds, the VM gets 45000
        // ms.
        final long end = System.currentTimeMillis() + unit.toMillis(duration);
        // The address is read before the agent is shut down and is then reused in the finally
        // block.
        final String hostAddress = agent.getMachine().getHostAddress();
        try {
            // try to shutdown via agent
            agent.shutdown();
        } finally {
            // Runs in finally so the VM shutdown is still attempted when agent.shutdown throws. In
            // that case the exception propagates afterwards and this result is not returned.
            removed = XenUtils.shutdownMachineByIpAddress(
                    this.getConfig(),
                    hostAddress,
                    remainingMillisecondsTill(end),
                    TimeUnit.MILLISECONDS);
        }

        return removed;
    }

    /**
     * Called by GSM
     * 
     * @return the new started agent
     */
    @Override
    public GridServiceAgent startMachine(final long duration, final TimeUnit timeUnit)
            throws InterruptedException, ElasticMachineProvisioningException, TimeoutException {
        // This overload always uses the configured agent zones.
        final ExactZonesConfig defaultZones =
                new ExactZonesConfigurer().addZones(config.getGridServiceAgentZones().getZones())
                        .create();
        return XenUtils.startMachine(config, admin, defaultZones, duration, timeUnit);
    }

    /**
     * Called by GSM to start a machine in the given zones. If no zones are given, the next round
     * robin zone is used, or the default agent zones if no round robin zones are configured.
     * 
     * @return the new started agent
     */
    @Override
    public GridServiceAgent startMachine(ExactZonesConfig zones, final long duration,
            final TimeUnit timeUnit) throws ElasticMachineProvisioningException,
            InterruptedException, TimeoutException {

        logger.fatal("zones=" + zones);
        // zones must not be null. An empty set means the caller left the choice of zone to this
        // class.
        if (zones.getZones().isEmpty()) {
            if (config.getRoundRobinZones() != null) {
                // The copy keeps the configured collection unsorted. Sorting gives a stable order,
                // so zones {b, a, c} become a, b, c and counter values 0, 1, 2, 3 pick a, b, c, a.
                final List<String> roundRobinZones = new ArrayList<String>(config.getRoundRobinZones());
                Collections.sort(roundRobinZones);

                final String zone =
                        roundRobinZones.get(roundRobinIndex.getAndIncrement()
                                % roundRobinZones.size());
                zones = new ExactZonesConfigurer().addZone(zone).create();
            } else {
                // Without round robin zones, the configured agent zones are used as in the other
                // overload.
                zones =
                        new ExactZonesConfigurer().addZones(config.getGridServiceAgentZones().getZones()).create();
            }
        }
        return XenUtils.startMachine(config, admin, zones, duration, timeUnit);
    }

    @Override
    public GridServiceAgent[] getDiscoveredMachines(final long timeout, final TimeUnit timeUnit)
            throws ElasticMachineProvisioningException,
            InterruptedException, TimeoutException {
        // The timeout arguments are not passed on; the result comes straight from XenUtils.
        return XenUtils.getStartedAgents(config, admin);
    }

    public XenServerMachineProvisioningConfig getConfig() {
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CapacityRequirements getCapacityOfSingleMachine() {

        // Describes a machine as its configured memory, CPU core count and drive space on the "/"
        // mount.
        return new CapacityRequirements(new CapacityRequirement[] {

        new MemoryCapacityRequirement(Long.valueOf(config.getMemoryCapacityPerMachineInMB())),
                new CpuCapacityRequirement(config.getNumberOfCpuCoresPerMachine()),
                new DriveCapacityRequirement(
                        "/",
                        (long) config.getDriveCapacityPerMachineInMB()) });
    }

    /**
     * Cleanup vms that do not have running machines.
     * 
     * @param minTimeRunning
     *            how long the vm has been running
     * @param unit
     *            the time unit to interpret the minTimeRunning parameter. if the grid does not
     *            contain a machine with the same ip as the vm been running for minTimeRunning
     *            units, then destroy the vm.
     */
    private void terminateOrphanMachines(final long minTimeRunning, final TimeUnit unit)
            throws XenServerException,
            InterruptedException {

        // Collects textual host addresses so they compare directly with getHostAddress of each
        // VM's addresses.
        final Set<String> machines = new HashSet<String>();
        for (final Machine machine : admin.getMachines()) {
            machines.add(machine.getHostAddress());
        }

        final Set<VM> vmsCandidatesToRemove = new HashSet<VM>();

        final Set<VM> vms = XenUtils.getAllRelevantMachines(this.config);
        for (final VM vm : vms) {
            final Date vmStartupTime = XenUtils.getStartTimeFromVM(config, vm);
            // A VM with no known start time is never a candidate. Otherwise it must have run
            // longer than minTimeRunning: with 1800 seconds, a VM started 40 minutes ago qualifies
            // and one started 20 minutes ago does not.
            if (vmStartupTime != null
                    && vmStartupTime.getTime() < System.currentTimeMillis()
                            - unit.toMillis(minTimeRunning)) {
                final List<InetAddress> ipAdresses = XenUtils.getIPAddressesFromVM(config, vm);
                // A VM that reports no address is skipped, since it cannot be matched against the
                // grid.
                if (ipAdresses.size() > 0) {
                    boolean orphan = true;

                    // A VM counts as orphaned only if none of its addresses belongs to a grid
                    // machine; one match is enough to keep it.
                    for (final InetAddress ipAddress : ipAdresses) {
                        if (machines.contains(ipAddress.getHostAddress())) {
                            orphan = false;
                        }
                    }
                    if (orphan) {
                        logger.warn("Terminating orphan machine " + ipAdresses.get(0).getHostAddress() + " " +
                                "that does not have a grid service component.");
                        vmsCandidatesToRemove.add(vm);
                    }
                }
            }
        }

        // Shutdowns begin only after the whole scan, each waiting without a practical time limit.
        for (final VM vm : vmsCandidatesToRemove) {
            try {
                XenUtils.shutdownVM(this.config, vm, Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // This should not happen, the timeout is Long.MAX_VALUE
            }
        }

    }

    private static long remainingMillisecondsTill(final long end) {
        // Clamped at zero so a passed deadline yields a zero wait rather than a negative one.
        return Math.max(0, end - System.currentTimeMillis());
    }

    @Override
    public boolean isStartMachineSupported() {
        return true;
    }

    @Override
    public void setElasticProcessingUnitMachineIsolation(
            ElasticProcessingUnitMachineIsolation isolation) {
        // Must be set before afterPropertiesSet, which rejects a null isolation.
        this.isolation = isolation;
    }

}
