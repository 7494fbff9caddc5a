package com.ibm.CORBA.iiop;

import javax.rmi.CORBA.Stub;

/**
 * A stub made at run time for a remote interface that has no stub class: getStub returns the
 * Stub that carries its delegate.
 */
public interface DynamicStub
{
    /**
     * Callers reach the delegate through the returned Stub, not through this interface.
     */
    Stub getStub();
}
