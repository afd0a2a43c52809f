// Stand-in for the grid's API.
package org.ralrario.admin.machine;

import org.ralrario.admin.gsa.*;

public class Machine {

    private final String hostAddress;
    private final GridServiceAgent agent;

    public Machine(String hostAddress, GridServiceAgent agent) {
        this.hostAddress = hostAddress;
        this.agent = agent;
    }

    public String getHostAddress() { return hostAddress; }

    public GridServiceAgent getGridServiceAgent() { return agent; }
}
