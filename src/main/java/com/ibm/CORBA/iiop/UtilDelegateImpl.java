/*
 * Maps CORBA system exceptions to RMI remote exceptions, reads and writes values, remote
 * references and abstract interfaces on CORBA streams, and tracks which tie serves each exported
 * target. mapSystemException builds a "CORBA name minor completion" detail string and picks an RMI
 * exception type, leaving unmapped cases to an overridable hook. registerTarget, unexportObject
 * and getTie share one static table guarded by per-target lock and unlock calls. The first
 * registration starts a shared keep-alive thread, and removing the last entry stops it. Codebase
 * lookups are cached per class, and object copying is skipped when the ORB has a proxy servant
 * invoker.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.MPIdentityHashtable;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.UnknownException;

/**
 * Implementation of javax.rmi.CORBA.UtilDelegate.
 */
public class UtilDelegateImpl implements UtilDelegate
{
    /**
     * Handles CORBA SystemExceptions.
     */
    public final RemoteException mapSystemException(SystemException ex)
    {
        // UnknownException carries the server-side throwable, whose type decides the wrapper,
        // checked in order: Error, RemoteException, RuntimeException, other Exception, then any
        // other Throwable.
        if(ex instanceof UnknownException)
        {
            Throwable original = ((UnknownException)ex).originalEx;
            if(original instanceof Error)
                return new ServerError("Error occurred in server thread", (Error)original);
            if(original instanceof RemoteException)
                return new ServerException("RemoteException occurred in server thread", (Exception)original);
            // Unlike the other branches, a RuntimeException is not wrapped but rethrown, so in
            // this case the method exits by throwing instead of returning.
            if(original instanceof RuntimeException)
            {
                // Runtime exceptions may contain server-side stack traces
                // that need to be reset to the current client-side stack
                // trace
                original.fillInStackTrace();
                throw (RuntimeException) original;
            }
            if(original instanceof Exception)
                return new UnexpectedException("Exception occurred in server thread", (Exception)original);
            return new RemoteException("Throwable occurred in server thread", original);
        }
        // For example, "org.omg.CORBA.COMM_FAILURE" has its last dot found and substring yields
        // "COMM_FAILURE"; a name without a dot gives -1, so the whole name is kept.
        String ename = ex.getClass().getName();
        int idot = ename.lastIndexOf('.');
        String xname = ename.substring(idot + 1);
        String xcomplete;
        // Completion values 0, 1 and 2 map to "Yes", "No" and "Maybe"; any unrecognised value
        // falls from the default label into case 2 and is also reported as "Maybe".
        switch(ex.completed.value())
        {
        default:
            // fall through
        case 2: // '\002'
            xcomplete = "Maybe";
            break;

        case 1: // '\001'
            xcomplete = "No";
            break;

        case 0: // '\0'
            xcomplete = "Yes";
            break;
        }
        // Example: a COMM_FAILURE with minor 26 and completion value 1 gives "CORBA COMM_FAILURE
        // 0x1a No"; a negative minor prints as eight hex digits because toHexString treats it as
        // unsigned.
        String detail = (new StringBuffer()).append("CORBA ").append(xname).append(" 0x").append(Integer.toHexString(ex.minor)).append(" ").append(xcomplete).toString();

        // Map known CORBA exceptions to their RMI counterparts.
        if(ex instanceof COMM_FAILURE)
            return new MarshalException(detail, (Exception)ex);
        // Exception types whose constructors take no cause get the CORBA exception through the
        // public detail field, which RemoteException.getCause returns.
        if(ex instanceof INV_OBJREF)
        {
            RemoteException remote_ex = new NoSuchObjectException(detail);
            remote_ex.detail = ex;
            return remote_ex;
        }
        if(ex instanceof NO_PERMISSION)
            return new AccessException(detail, (Exception)ex);
        if(ex instanceof MARSHAL)
            return new MarshalException(detail, (Exception)ex);
        if(ex instanceof OBJECT_NOT_EXIST)
        {
            RemoteException remote_ex = new NoSuchObjectException(detail);
            remote_ex.detail = ex;
            return remote_ex;
        }
        // The javax.transaction exceptions extend RemoteException, so each transaction-related
        // CORBA exception is returned as its matching type, with the original kept in detail.
        if(ex instanceof TRANSACTION_REQUIRED)
        {
            RemoteException remote_ex = new TransactionRequiredException(detail);
            remote_ex.detail = ex;
            return remote_ex;
        }
        if(ex instanceof TRANSACTION_ROLLEDBACK)
        {
            RemoteException remote_ex = new TransactionRolledbackException(detail);
            remote_ex.detail = ex;
            return remote_ex;
        }
        if(ex instanceof INVALID_TRANSACTION) {
            RemoteException remote_ex = new InvalidTransactionException(detail);
            remote_ex.detail = ex;
            return remote_ex;
        }
        // BAD_PARAM becomes a MarshalException whose cause is normally the CORBA exception itself.
        if(ex instanceof BAD_PARAM) {
            Exception Cause = ex;

            // With this one minor code, the CORBA exception is not kept as the cause; only its
            // message is carried over.
            if(ex.minor == 1330446342) {
                // Minor code 0x4F4D0006: report the cause as a NotSerializableException
                Cause = new NotSerializableException(ex.getMessage());
            }

            return new MarshalException(detail, Cause);
        }

        // Unmapped exceptions are offered to mapSystemExceptionExtra. A failure there is logged
        // and treated as no mapping, except ThreadDeath, which is rethrown so the thread can still
        // be stopped.
        RemoteException rem_ex = null;
        try {
            rem_ex = this.mapSystemExceptionExtra(detail, ex);
        } catch (Throwable th) {
            if (th instanceof ThreadDeath)
                throw (ThreadDeath)th;
            else if (th instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L, this,
                                              "mapSystemException:247",
                                              (Exception)th);
            else
                ORBRas.orbTrcLogger.trace(4104L, this,
                                          "mapSystemException:251", 
                                          th.getMessage(), th);
        }

        // Whatever the extension returns has its detail overwritten with the CORBA exception. With
        // no mapping, a plain RemoteException is built from the detail string.
        if (rem_ex == null)
            rem_ex = new RemoteException(detail, ex);
        else
            rem_ex.detail = ex;

        return rem_ex;
    }

    /**
     * Handles extra CORBA SystemExceptions for extensions of this class
     * only. Will be invoked by mapSystemException ONLY if the exception
     * is neither an UnknownException nor one of the exceptions already
     * mapped by mapSystemException. <code>null</code> can be returned
     * without side effects.
     */
    protected RemoteException mapSystemExceptionExtra(String detail,
                                                      SystemException ex)
    {
        // Returning null means no mapping, so the caller falls back to a plain RemoteException.
        return null;
    }


    /**
     * Serializes any CORBA type into an org.omg.CORBA.portable.OutputStream.
     */
    public final void writeAny(org.omg.CORBA.portable.OutputStream out, Object obj)
    {
        // For other stream types, an Any is built and filled according to what autoConnect
        // returns, then written.
        if(out instanceof com.ibm.rmi.iiop.CDROutputStream)
        {
            // The CDR stream can write the value directly without
            // wrapping it in an Any.
            com.ibm.rmi.iiop.CDROutputStream ostr = (com.ibm.rmi.iiop.CDROutputStream) out;
            ostr.writeAnyOpt(obj);
        }
        else
        {
            org.omg.CORBA.ORB orb = out.orb();
            org.omg.CORBA.Any any = orb.create_any();
            // The autoConnect result, not obj, decides how the Any is filled, so an object that
            // autoConnect turns into a CORBA object goes out as an object reference.
            Object connected = Utility.autoConnect(obj, orb, false);
            if(connected == null)
            {
                // null is written as an abstract base type
                any.type(com.ibm.rmi.iiop.CDROutputStream.abstractBaseTC);
            }
            else if(connected instanceof org.omg.CORBA.Object)
            {
                any.insert_Object((org.omg.CORBA.Object)connected);
            }
            else if(connected instanceof java.io.Serializable)
            {
                any.insert_Value((java.io.Serializable)connected);
            }
            else
            {
                // Objects that are neither CORBA objects nor Serializable reach this helper with
                // the original object's class name; write_any below runs only if the helper
                // returns.
                Utility.throwNotSerializableForCorba(obj.getClass().getName());
            }
            out.write_any(any);
        }
    }

    /**
     * Deserializes any CORBA type from an org.omg.CORBA.portable.InputStream.
     */
    public final Object readAny(org.omg.CORBA.portable.InputStream in)
    {
        // Mirrors writeAny: CDR streams read with readAnyOpt, and other streams read a full Any
        // and unwrap it.
        if(in instanceof com.ibm.rmi.iiop.CDRInputStream)
        {
            com.ibm.rmi.iiop.CDRInputStream istr = (com.ibm.rmi.iiop.CDRInputStream) in;
            return istr.readAnyOpt();
        }
        else
        {
            org.omg.CORBA.Any any = in.read_any();
            // An Any whose type kind value is 14 is extracted as a CORBA object; every other kind
            // goes to extract_Value.
            if(any.type().kind().value() == 14)
                return any.extract_Object();
            else
                return any.extract_Value();
        }
    }

    /**
     * Writes a remote object in RMI/IIOP Stub format to an
     * org.omg.CORBA.portable.OutputStream.
     */
    public final void writeRemoteObject(org.omg.CORBA.portable.OutputStream out, Object obj)
    {
        // The cast requires autoConnect to yield a CORBA object; any other result fails here with
        // ClassCastException.
        org.omg.CORBA.Object connectObj = (org.omg.CORBA.Object) Utility.autoConnect(obj, out.orb(), false);
        out.write_Object(connectObj);
    }

    /**
     * Writes an abstract interface. Objects that cannot be connected are
     * written as they are.
     */
    public final void writeAbstractObject(org.omg.CORBA.portable.OutputStream out, Object obj)
    {
        try
        {
            // INV_OBJREF from autoConnect is tolerated: obj keeps its unconnected value and is
            // still written as an abstract interface, and the only other effect is a trace entry.
            obj = Utility.autoConnect(obj, out.orb(), false);
        }
        catch(org.omg.CORBA.INV_OBJREF ex)
        {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "writeAbstractObject397",
                                          "write object is not an exported " +
                                          "RMI/IDL implementation");
            }
        }

        ((org.omg.CORBA_2_3.portable.OutputStream)out).write_abstract_interface(obj);

    }


    /**
     * Associates a tie with a target.
     */
    public final void registerTarget(Tie tie, java.rmi.Remote target)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "registerTarget:421",
                                      tie == null ? null : tie.getClass(),
                                      target == null ? null : target.getClass());
        }

        // Locking the target around the check and the put stops two threads from both registering
        // it. An already-registered target keeps its first tie, and the new tie is left untouched.
        exportedServants.lock(target);
        if(lookupTie(target) == null)
        {
            // The table holds the target-to-tie pairing; setTarget then points the tie back at its
            // target.
            exportedServants.put(target, (Object)tie);
            tie.setTarget(target);
            // The first registration starts the shared keep-alive thread; startKeepAliveThread
            // checks the field again under synchronization.
            if(keepAlive == null)
                startKeepAliveThread();
        }
        exportedServants.unlock(target);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "registerTarget:450");
        }
    }

    /**
     * Disassociates a tie with a target.
     */
    public final void unexportObject(java.rmi.Remote target)
        throws NoSuchObjectException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "unexportObject:467",
                                      target == null ? null : target.getClass());
        }

        exportedServants.lock(target);
        // The tie is looked up before removal because remove only reports whether an entry
        // existed.
        Tie tie = lookupTie(target);
        // For a target that was never exported, the lock is released before the exception is
        // thrown so the target is not left locked.
        if(exportedServants.remove(target) == null)
        {
            exportedServants.unlock(target);
            throw new NoSuchObjectException("Tried to unexport an non-exported object");
        }
        // These four CORBA exceptions, raised when detaching or deactivating the tie, are ignored
        // so unexporting still completes.
        try
        {
            tie.setTarget(null);
            tie.deactivate();
        }
        catch(BAD_OPERATION _ex) { }
        catch(BAD_INV_ORDER _ex) { }
        catch(OBJ_ADAPTER _ex) { }
        catch(OBJECT_NOT_EXIST _ex) { }
        // Removing the last exported target stops the keep-alive thread; the next registerTarget
        // starts a new one.
        if(exportedServants.isEmpty())
            stopKeepAliveThread();
        exportedServants.unlock(target);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "unexportObject:501");
        }
    }

    /**
     * Returns the tie for the associated target object.
     */
    public final Tie getTie(java.rmi.Remote target)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "getTie:516",
                                      target == null ? null : target.getClass());
        }

        // The finally block releases the lock and writes the exit trace even if the lookup throws.
        exportedServants.lock(target);
        try {
            Tie tie = lookupTie(target);
            return tie;
        }
        finally {
            exportedServants.unlock(target);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this,
                                         "getTie:531");
            }
        }
    }

    /**
     * Lookup a Tie for the target.  The required lock must already be acquired.
     */
    private Tie lookupTie(java.rmi.Remote target)
    {
        Tie tie = null;
        // The cast assumes every value stored in the table is a Tie, as registerTarget puts only
        // ties there.
        tie = (Tie) exportedServants.get(target);
        
        // If no tie was found and the target is itself a Tie, it is
        // accepted when the table contains it.
        if ((tie == null) && (target instanceof Tie))
        {
            // A target that is itself a Tie is returned as its own tie when the table's contains
            // check succeeds.
            if (exportedServants.contains(target)) {
                tie = (Tie)target;
            }
        }

        return tie;
    }

    /**
     * Returns the newly constructed value handler.
     */
    public final ValueHandler createValueHandler()
    {
        // Each call returns whatever ValueHandlerPool supplies; nothing is cached here.
        return ValueHandlerPool.createValueHandler();
    }

    /**
     * Returns the codebase string for a class.
     */
    public final String getCodebase(Class clazz)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "getCodebase:572", clazz);
        }

        String result = null;

        // A null class skips the cache, because Hashtable rejects null keys, and goes straight to
        // JDKBridge.
        if ( clazz == null ) {
            result = com.ibm.rmi.util.JDKBridge.getCodebase(clazz);
        } else {
            // Results are memoised per class. A missing codebase is stored as NULL_OBJECT because
            // Hashtable rejects null values, so a class without a codebase is also looked up only
            // once.
            Object mappedValue = codeBaseCache.get(clazz);
            if (mappedValue == null)
            {
                result = com.ibm.rmi.util.JDKBridge.getCodebase(clazz);
                codeBaseCache.put(clazz, (result == null) ? NULL_OBJECT : result);            
            }
            else
            {
                // Example: if the first call found no codebase, NULL_OBJECT was cached, so a
                // second call leaves result as null without asking JDKBridge again.
                if (mappedValue != NULL_OBJECT)
                    result = (String)mappedValue;
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "getCodebase:592", result);
        }

        return result;
    }

    /**
     * Loads a class given a class name, a remote codebase, and a loading
     * context.
     */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader)
        throws ClassNotFoundException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "loadClass:620",
                                      className, remoteCodebase);
        }

        // Not final, unlike most methods here, so subclasses can override class loading; no exit
        // trace is written.
        return com.ibm.rmi.util.JDKBridge.loadClass(className, remoteCodebase, loader);
    }

    /**
     * <code>isLocal</code> is a simple test to determine whether or not an IIOP
     * stub represents a local servant.
     */
    public final boolean isLocal(Stub stub) throws RemoteException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "isLocal:644",
                                      stub == null ? null : stub.getClass());
        }

        try
        {
            // _is_local may throw a CORBA SystemException, which is logged and then converted
            // through the public Util entry point.
            boolean result = stub._is_local();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this,
                                         "isLocal:653",
                                         String.valueOf(result));
            }
            return result;
        }
        catch(SystemException exception)
        {
            ORBRas.orbTrcLogger.exception(4104L, this,
                                          "isLocal:661",
                                          exception);
            // The mapped exception is thrown, not returned; a RuntimeException inside an
            // UnknownException is instead thrown from within the mapping itself.
            throw Util.mapSystemException(exception);
        }
    }
	
    /**
     * Converts a throwable from a server invocation into a RemoteException. It uses the same order
     * as the UnknownException branch, but RuntimeExceptions are rethrown and other exceptions keep
     * only their toString text, not the exception as cause.
     */
    public final RemoteException wrapException(Throwable th)
    {
        if(th instanceof SystemException)
            return mapSystemException((SystemException)th);
        if(th instanceof Error)
            return new ServerError("Error occurred in server thread", (Error)th);
        if(th instanceof RemoteException)
            return new ServerException("RemoteException occurred in server thread", (Exception)th);
        if(th instanceof RuntimeException)
            throw (RuntimeException)th;
        else
            return new UnexpectedException(th.toString());
    }

    public final Object[] copyObjects(Object obj[], org.omg.CORBA.ORB orb)
        throws RemoteException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "copyObjects:719");
        }
        // Both the array and the ORB must be non-null before any copying decision is made.
        if(obj == null || orb == null) {
            throw new NullPointerException("Null reference encountered in copyObjects (1)");
        }
        boolean copyByProxy = false;
        // Only this ORB type can enable proxy copying; for any other ORB copyByProxy stays false
        // and ProxyUtil makes the copies.
        if(orb instanceof com.ibm.rmi.corba.ORB) {
            copyByProxy = ((com.ibm.rmi.corba.ORB)orb).getProxyServantInvoke() != null;
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "copyObjects:732",
                                     "copyByProxy=" + copyByProxy);
        }
        // With a proxy servant invoker configured, the same array is returned without copying.
        if(copyByProxy)
            return obj;
        else
            return ProxyUtil.copyObjects(obj, orb, null, null, null);
    }

    /**
     * Same decision as copyObjects for a single object; only the ORB is checked for null here, and
     * obj may be null.
     */
    public final Object copyObject(Object obj, org.omg.CORBA.ORB orb)
        throws RemoteException
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "copyObject:762",
                                      obj == null ? null : obj.getClass());
        }
        if(orb == null) {
            throw new NullPointerException("Null reference encountered in copyObjects (2)");
        }
        boolean copyByProxy = false;
        if(orb instanceof com.ibm.rmi.corba.ORB) {
            copyByProxy = ((com.ibm.rmi.corba.ORB)orb).getProxyServantInvoke() != null;
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "copyObject:776",
                                     "copyByProxy=" + copyByProxy);
        }
        if(copyByProxy)
            return obj;
        else
            return ProxyUtil.copyObject(obj, orb, null, null, null);
    }

    /**
     * Hook for subclasses, reached through the static doPassByReference; the base class always
     * answers false.
     */
    protected boolean passByReference(Object obj, org.omg.CORBA.ORB orb) {
        return false;
    }

    /**
     * Starts the KeepAlive thread.
     */
    protected synchronized void startKeepAliveThread() {
        // The null check makes repeated calls harmless; the thread is created inside doPrivileged,
        // so construction runs with this class's own permissions.
        if (keepAlive == null) {
            keepAlive = (KeepAlive) AccessController.doPrivileged( new PrivilegedAction()
            {
                public Object run()
                {
                    return new KeepAlive();
                }
            });

            // The thread is started only after the field is assigned, so the field already refers
            // to it while it runs.
            keepAlive.start();
        }
    }

    /**
     * Stops the KeepAlive thread when the last remote object has been
     * unexported.
     */
    protected synchronized void stopKeepAliveThread() {
        // The thread is told to quit and the field is cleared, so a later registration creates a
        // fresh KeepAlive.
        if (keepAlive != null) {
            keepAlive.quit();
            keepAlive = null;
        }
    }

    /**
     * Each constructor call overwrites this, so it holds the most recently created instance.
     */
    private static UtilDelegateImpl utilDelegate = null;

    public static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb){
        
        // Before any instance has been constructed, the answer is false.
        if (utilDelegate != null)
            return utilDelegate.passByReference(obj,orb);
        
        return false;
    }

    ///////////
    // private

    private static KeepAlive keepAlive = null;
    /**
     * Shared by all instances, it maps each exported target to its tie, and every access is
     * bracketed by lock and unlock on the target.
     */
    private static MPIdentityHashtable exportedServants =
        new MPIdentityHashtable(31);
    /**
     * Class-to-codebase cache shared by all instances; entries are only added, never removed.
     */
    private static Hashtable codeBaseCache = new Hashtable();
    /**
     * Sentinel stored in place of a null codebase and recognised by identity in getCodebase.
     */
    private static Object NULL_OBJECT = new Object(); // our distinguished
                                                      // NULL object for mapping.

    public UtilDelegateImpl() {
        // Publishing this instance in the static field lets doPassByReference reach a subclass's
        // passByReference override.
        utilDelegate = this;
    }
}
