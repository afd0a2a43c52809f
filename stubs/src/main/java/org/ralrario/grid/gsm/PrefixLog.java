// Stand-in for the grid's API: drops what is logged.
package org.ralrario.grid.gsm;

import org.apache.commons.logging.*;
import org.apache.commons.logging.impl.*;

public class PrefixLog extends NoOpLog {

    public PrefixLog(String prefix, Log log) {
    }
}
