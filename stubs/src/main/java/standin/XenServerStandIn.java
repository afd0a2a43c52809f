// A plain stand-in for XenServer: XenAPI over XML-RPC on localhost; a started VM's agent joins the Admin.
package standin;

import java.io.*;
import java.net.*;
import java.util.*;

import org.apache.xmlrpc.*;
import org.apache.xmlrpc.server.*;
import org.apache.xmlrpc.webserver.*;
import org.ralrario.admin.*;
import org.ralrario.admin.gsa.*;
import org.ralrario.admin.zone.config.*;

public class XenServerStandIn implements XmlRpcHandlerMapping, XmlRpcHandler {

    private final Map<String, Map<String, Object>> vms = new HashMap<String, Map<String, Object>>();
    private final WebServer server = new WebServer(0, InetAddress.getLoopbackAddress());
    private final Map<String, String> properties = new HashMap<String, String>();
    private final Admin admin;
    private int references;
    private int addresses;

    public XenServerStandIn(String password, String template, Admin admin) throws IOException {
        this.admin = admin;
        final Map<String, Object> vm = new HashMap<String, Object>();
        vm.put("name_label", template);
        vm.put("is_a_template", true);
        vms.put("OpaqueRef:template", vm);
        server.getXmlRpcServer().setHandlerMapping(this);
        ((XmlRpcConfigImpl) server.getXmlRpcServer().getConfig()).setTimeZone(TimeZone.getTimeZone("UTC"));
        server.start();
        properties.put("xenserver-url", "http://localhost:" + server.getPort());
        properties.put("xenserver-username", "root");
        properties.put("xenserver-password", password);
        properties.put("template-name", template);
        properties.put("machine-name-prefix", "vm-");
        properties.put("memory-capacity-per-machine-megabytes", "2048");
        properties.put("number-of-cpu-cores-per-machine", "2");
        properties.put("drive-capacity-per-machine-megabytes", "100");
        properties.put("grid-service-agent-zones", "x, y");
        properties.put("round-robin-zones", "b,a");
    }

    public Map<String, String> properties() {
        return new HashMap<String, String>(properties);
    }

    public void stop() {
        server.shutdown();
    }

    @Override
    public XmlRpcHandler getHandler(String method) {
        return this;
    }

    @Override
    public synchronized Object execute(XmlRpcRequest request) {
        final Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("Status", "Success");
        try {
            reply.put("Value", answer(request.getMethodName(), request));
        } catch (final IllegalArgumentException e) {
            reply.put("Status", "Failure");
            reply.put("ErrorDescription", new Object[] {e.getMessage()});
        }
        return reply;
    }

    private Object answer(String method, XmlRpcRequest request) {
        final Object ref = request.getParameterCount() > 1 ? request.getParameter(1) : "";
        final Map<String, Object> vm = vms.get(ref);
        final String field = method.substring(method.indexOf('_', method.indexOf('.')) + 1);
        // Only the password is checked here, while XenServer also authenticates the user name.
        if (method.equals("session.login_with_password") && !ref.equals(properties.get("xenserver-password"))) {
            throw new IllegalArgumentException("SESSION_AUTHENTICATION_FAILED");
        } else if (method.matches("session.(login_with_password|get_this_host|logout)")) {
            return "OpaqueRef:" + ++references;
        } else if (method.matches("host.get_API_version_m..or")) {
            return "2";
        } else if (method.equals("VM.get_all_records")) {
            return new HashMap<String, Object>(vms);
        } else if (vm == null) {
            // An unknown reference gives this error here, whereas XenServer reports
            // HANDLE_INVALID.
            throw new IllegalArgumentException("MESSAGE_METHOD_UNKNOWN");
        }
        if (method.equals("VM.clone")) {
            final Map<String, Object> clone = new HashMap<String, Object>(vm);
            clone.put("name_label", request.getParameter(2));
            vms.put("OpaqueRef:" + ++references, clone);
            return "OpaqueRef:" + references;
        } else if (method.equals("VM.start")) {
            final String address = "127.0.1." + ++addresses;
            final String zones = (String) vm.get("vm-data/zones");
            vm.put("start_time", new Date());
            vm.put("metrics", ref);
            vm.put("guest_metrics", ref);
            vm.put("networks", Collections.singletonMap("0/ip", address));
            new GridServiceAgent(admin, address, new ExactZonesConfigurer()
                    .addZones(Arrays.asList(zones.isEmpty() ? new String[0] : zones.split(","))).create());
        } else if (method.equals("VM.destroy")) {
            vms.remove(ref);
        } else if (method.startsWith("VM.set_")) {
            vm.put(field, request.getParameter(2));
        } else if (method.equals("VM.add_to_xenstore_data")) {
            vm.put((String) request.getParameter(2), request.getParameter(3));
        } else if (method.contains(".get_") && vm.containsKey(field)) {
            // VM_metrics and VM_guest_metrics live in the VM's record.
            return vm.get(field);
        } else if (!method.matches("VM.(provision|shutdown)")) {
            throw new IllegalArgumentException("MESSAGE_METHOD_UNKNOWN");
        }
        return "";
    }
}
