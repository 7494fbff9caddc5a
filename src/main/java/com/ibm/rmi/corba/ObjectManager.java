package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectResolver_02;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import java.rmi.RemoteException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;

/**
 * Servant management backed by an ObjectResolver, using the
 * ObjectResolver_02 interface when the resolver supports it.
 */
public final class ObjectManager implements ObjectManagerInterface
{
  /**
   * Resolver that every lookup, key mapping and invoke hook goes through; it is never replaced
   * after construction.
   */
  private final ObjectResolver objectResolver;
  /**
   * Same object as objectResolver when it implements ObjectResolver_02, otherwise null; a non-null
   * value selects the UserKey-based calls.
   */
  private final ObjectResolver_02 objectResolver_02;

  public ObjectManager(ObjectResolver resolver) {
    this.objectResolver = resolver;
    // Try to convert to ObjectResolver_02 object (if supported)
    objectResolver_02 = (resolver instanceof ObjectResolver_02) ? (ObjectResolver_02)resolver : null;
  }

    /**
     * Looks up servant through the object resolver based on key.
     */
    public Object lookupServant(UserKey key) throws SystemException
    {
        // Try to fetch the servant ...
    Object servant = null;
    try {
      // The _02 interface takes the UserKey itself; older resolvers only see its raw bytes.
      if (objectResolver_02 != null) {
        servant = objectResolver_02.keyToObject(key);
      } else {
        servant = objectResolver.keyToObject(key.getBytes());
      }
    } catch(RemoteException e) {
      ORBRas.orbTrcLogger.exception(4104L, this, "lookupServant:106", e);
      // A RemoteException from the resolver surfaces as OBJECT_NOT_EXIST with COMPLETED_NO, so the
      // caller learns the request never ran. A null servant is returned as is, without an
      // exception.
      throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (4) for key " + key, 1229126676, CompletionStatus.COMPLETED_NO);
    }

    return servant;
    }

    /**
     * Return the UserKey of a servant for later lookup
     */
    public UserKey storeServant(Object servant)
    {
    UserKey key = null;

    // get the key for the servant
    if(objectResolver_02 != null)
      key = objectResolver_02.objectToUserKey(servant);
    else {
      byte[] obj_key = objectResolver.objectToKey(servant);
      if(obj_key != null)
        key = new UserKeyImpl(obj_key);
    }

    // Both paths can yield null (the resolver returns null, or objectToKey gives no bytes); that
    // case is reported rather than handing back a null key.
    if(key == null)
      throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (6) for " + ((servant == null) ? null : servant.getClass()), 1229126678, CompletionStatus.COMPLETED_NO);

      return key;
    }

    /**
     * Servants are not removed; nothing to do.
     */
    public void deleteServant(UserKey key) throws SystemException {
    }

    /**
     * Same mapping as storeServant; only the minor code and message number differ, so failures can
     * be told apart.
     */
    public UserKey getKey(Object servant) throws SystemException
    {
    UserKey key = null;
    if(objectResolver_02 != null)
      key = objectResolver_02.objectToUserKey(servant);
    else {
      byte[] obj_key = objectResolver.objectToKey(servant);
      if(obj_key != null)
        key = new UserKeyImpl(obj_key);
    }

    if(key == null)
      throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (7) for " + ((servant == null) ? null : servant.getClass()), 1229126679, CompletionStatus.COMPLETED_NO);

      return key;
    }

    public void postinvoke(Object servant) {
    // Delegates to the base resolver even when the _02 interface is present.
    objectResolver.postinvoke(servant);
    }

    public Object preinvoke(Object servant, String op) {
    return objectResolver.preinvoke(servant, op);
    }
}
