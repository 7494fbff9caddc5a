package com.ibm.rmi.io;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Hands out the value handler that marshals Java objects as RMI-IIOP values. Its implementation
 * (with the streams IIOPInputStream and IIOPOutputStream of this package) belongs to the ORB
 * core, which is not in the build; until it is, asking for one raises NO_IMPLEMENT.
 */
public final class ValueHandlerPool
{
    /**
     * Only static use; no instances.
     */
    private ValueHandlerPool()
    {
    }

    public static ValueHandler createValueHandler()
    {
        // Always throws, with minor code 0 and COMPLETED_NO, so no caller ever gets a handler
        // back.
        throw new NO_IMPLEMENT("the RMI-IIOP value handler is part of the ORB core, which is not in the build",
                               0, CompletionStatus.COMPLETED_NO);
    }
}
