/*
 * Maps each small tuple space operation name to a single TSHSmallTS handler. The names cover
 * writes, reads and takes, scans, counts, deletes, indexes, events and transactions. Attempts to
 * add further handlers are rejected with a NoAddHandler exception that names this factory.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.server.TS;

/**
 * This Factory is used in the TSC (TupleSpace Container).  It handles
 * all commands sent to Small TupleSpaces.
 */
public class TSFSmallTS extends TSFactory {
    // name of this factory
    public static final String SMALLTS = "SmallTS";
    private static TSHSmallTS handler;

    public TSFSmallTS() {
        // The handler field is static but reassigned here, so each new factory replaces the
        // handler shared by all instances with a fresh TSHSmallTS before registering it.
        handler = new TSHSmallTS();
        handle("Write", handler);
        handle("Take", handler);
        handle("Read", handler);
        handle("WaitToTake", handler);
        handle("WaitToRead", handler);
        handle("ABORT", handler);
        handle("Scan", handler);
        handle("ConsumingScan", handler);
        handle("ScanAll", handler);
        handle("Rhonda", handler);
        handle("Count", handler);
        handle("MultiWrite", handler);
        handle("DeleteTupleById", handler);
        handle("Update", handler);
        handle("MultiUpdate", handler);
        handle("ReadTupleById", handler);
        handle("TakeTupleById", handler);
        handle("Update", handler);
        handle("ADDHANDLER", handler);
        handle("ADDFACTORY", handler);
        handle("Delete", handler);
        handle("DeleteAll", handler);
        handle("IndexCreate", handler);
        handle("IndexStatus", handler);
        handle("IndexDestroy", handler);
        handle("EventRegister", handler);
        handle("EventDeRegister", handler);
        handle("BeginTrans", handler);
        handle("AbortTrans", handler);
        handle("CommitTrans", handler);

        handle("PurgeWait", handler);
        handle("CheckPoint", handler);
    }

    /**
     * Returns the SMALLTS constant, which addHandler also puts into its NoAddHandler exception.
     */
    public String getName() {
        return SMALLTS;
    }

    public Tuple addHandler(String handlerName, String handlerClassName, byte[]
            handlerByteCode, String[] supportNames,
            byte[][] supportByteCodes, TS theTS
    ) throws TSFactoryException {
        throw new TSFactoryException("NoAddHandler", getName());
    }
}
