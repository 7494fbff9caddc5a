package com.ibm.CORBA.iiop;

import java.rmi.RemoteException;

/**
 * An ObjectResolver that maps servants to and from UserKey objects rather than bytes.
 */
public interface ObjectResolver_02 extends ObjectResolver
{
    /**
     * An overload taking a UserKey, not an override of the byte[] form.
     */
    Object keyToObject(UserKey key) throws RemoteException;

    UserKey objectToUserKey(Object servant);
}
