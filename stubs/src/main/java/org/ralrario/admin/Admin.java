// Stand-in for the grid's API: the machines whose agent joined.
package org.ralrario.admin;

import java.util.*;
import java.util.concurrent.*;

import org.ralrario.admin.machine.*;

public class Admin {

    private final List<Machine> machines = new CopyOnWriteArrayList<Machine>();

    public List<Machine> getMachines() { return machines; }
}
