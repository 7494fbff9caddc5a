package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

import org.omg.CORBA.SystemException;

/**
 * The servant store of a server: servants are found by their user key.
 */
public interface ObjectManagerInterface
{
    Object lookupServant(UserKey key) throws SystemException;

    /**
     * Returns the key that lookupServant, getKey and deleteServant then use for this servant.
     */
    UserKey storeServant(Object servant);

    void deleteServant(UserKey key) throws SystemException;

    UserKey getKey(Object servant) throws SystemException;

    Object preinvoke(Object servant, String operation);

    void postinvoke(Object servant);
}
