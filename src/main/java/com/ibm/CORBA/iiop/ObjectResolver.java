package com.ibm.CORBA.iiop;

import java.rmi.RemoteException;

/**
 * Implemented by a host that keeps its own servants: it maps object key bytes to servants and
 * back, and is told before and after each invocation on a servant.
 */
public interface ObjectResolver
{
    /**
     * The servant for the key bytes; the inverse of objectToKey.
     */
    Object keyToObject(byte[] key) throws RemoteException;

    byte[] objectToKey(Object servant);

    /**
     * Called before each invocation; postinvoke follows it for the same servant.
     */
    Object preinvoke(Object servant, String operation);

    void postinvoke(Object servant);
}
