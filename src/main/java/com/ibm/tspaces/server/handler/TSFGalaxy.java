/*
 * Routes container-level commands (processing, existence checks, creation, destruction, shutdown
 * and status) to one TSHGalaxy handler, registered under each command name in the constructor. It
 * accepts every command it is asked about, rejects added handlers with a NoAddHandler exception,
 * and refuses to let other factories attach.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.server.TS;

/**
 * This Factory is used in the TSC (TupleSpace Container).  It handles
 * commands sent to the TSC.
 */
public class TSFGalaxy extends TSFactory {
    public static final String PROCESSCMD = "ProcessCommand";
    /**
     * Static, so every TSFGalaxy instance registers this same handler object.
     */
    private static TSHGalaxy handler = new TSHGalaxy();

    public TSFGalaxy() {
        handle(PROCESSCMD, handler);
        handle("TupleSpaceExists", handler);
        handle("TSCreate", handler);
        handle("TSDestroy", handler);
        handle("Shutdown", handler);
        handle("Status",handler);
    }

    public final boolean handles(String commandString, SuperTuple argTuple) {
        return true;
    }

    public String getName() {
        String s = "Galaxy";
        return s;
    }

    public Tuple addHandler(String handlerName, String handlerClassName, byte[]
            handlerByteCode, String[] supportNames,
            byte[][] supportByteCodes, TS theTS
    ) throws TSFactoryException {
        throw new TSFactoryException("NoAddHandler", getName());
    }

    public final boolean canAttach(TSFactory who) {
        return false;
    }
}
