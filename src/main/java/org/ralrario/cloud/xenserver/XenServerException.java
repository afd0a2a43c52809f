/*
 * Carries a failed XenServer call's message and cause as an elastic machine provisioning
 * exception.
 */
package org.ralrario.cloud.xenserver;

import org.ralrario.grid.gsm.machines.plugins.*;

public class XenServerException extends ElasticMachineProvisioningException {

    public XenServerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
