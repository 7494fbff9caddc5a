package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.server.TS;

/**
 * This Factory is used in the TSC (TupleSpace Container).  It handles
 * commands sent to the TSC that deal with administration.
 */
public class TSFAdmin extends TSFactory {
    /**
     * One static handler instance is shared by every TSFAdmin.
     */
    private static TSHAdmin handler = new TSHAdmin();

    public TSFAdmin() {
        handle(TSHAdmin.GET_COMMAND_LIST, handler);
        handle(TSHAdmin.SET_UPDATE_FLAG, handler);
    }

    /**
     * Accepts every command string and argument tuple.
     */
    public final boolean handles(String commandString, SuperTuple argTuple) {
        return true;
    }

    public String getName() {
        String s = "Admin";
        return s;
    }

    public Tuple addHandler(String handlerName, String handlerClassName, byte[]
            handlerByteCode, String[] supportNames,
            byte[][] supportByteCodes, TS theTS
    ) throws TSFactoryException {
        // Handlers cannot be added to this factory at run time.
        throw new TSFactoryException("NoAddHandler", getName());
    }

    /**
     * Refuses attachment to any factory.
     */
    public final boolean canAttach(TSFactory who) {
        return false;
    }
}
