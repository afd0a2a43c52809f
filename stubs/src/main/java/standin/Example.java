// Does the grid manager's part: loads the plug-in and calls it.
package standin;

import java.util.*;
import java.util.concurrent.*;

import org.ralrario.admin.*;
import org.ralrario.cloud.xenserver.*;
import org.ralrario.grid.gsm.machines.isolation.*;

public class Example {

    public static XenServerMachineProvisioning plugIn(Admin admin, Map<String, String> properties) throws Exception {
        final XenServerMachineProvisioning plugIn = new XenServerMachineProvisioning();
        plugIn.setProperties(properties);
        plugIn.setAdmin(admin);
        plugIn.setElasticProcessingUnitMachineIsolation(new ElasticProcessingUnitMachineIsolation());
        plugIn.afterPropertiesSet();
        return plugIn;
    }

    public static void main(String[] args) throws Exception {
        final Admin admin = new Admin();
        final XenServerStandIn xenServer = new XenServerStandIn("secret", "template", admin);
        final XenServerMachineProvisioning plugIn = plugIn(admin, xenServer.properties());
        System.out.println(plugIn.startMachine(1, TimeUnit.MINUTES));
        plugIn.destroy();
        xenServer.stop();
    }
}
