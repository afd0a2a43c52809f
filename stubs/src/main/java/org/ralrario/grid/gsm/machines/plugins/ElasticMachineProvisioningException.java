// Stand-in for the grid's API.
package org.ralrario.grid.gsm.machines.plugins;

public class ElasticMachineProvisioningException extends Exception {

    public ElasticMachineProvisioningException(String message, Throwable cause) { super(message, cause); }
}
