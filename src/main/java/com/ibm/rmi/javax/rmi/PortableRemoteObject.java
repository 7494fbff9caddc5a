package com.ibm.rmi.javax.rmi;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * @see javax.rmi.PortableRemoteObject
 */
public class PortableRemoteObject implements PortableRemoteObjectDelegate {
    /**
     * Exports a servant either to IIOP, when a tie class can be loaded for it, or otherwise to
     * JRMP. A servant that already has a registered tie is rejected so the same object is never
     * bound to two ties.
     */
    public void exportObject(Remote obj) throws RemoteException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "exportObject:87", obj == null ? null : obj.getClass());
        }

        if (obj == null)
            throw new NullPointerException("invalid argument to exportObject");

        if (Util.getTie(obj) != null)
            throw new ExportException(obj.getClass().getName() + " already exported");

        // The tie lookup decides the transport: a loadable tie means IIOP, and none means JRMP
        // through UnicastRemoteObject.
        Tie tie = Utility.loadTie(obj);

        if (tie != null) {
            Util.registerTarget(tie, obj);
        } else {
            UnicastRemoteObject.exportObject(obj);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "exportObject:124");
    }

    /**
     * Returns the stub for an exported servant. Stubs passed in come back unchanged, and a servant
     * that was never exported raises NoSuchObjectException.
     */
    public Remote toStub(Remote obj) throws NoSuchObjectException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "toStub:144", obj == null ? null : obj.getClass());
        }

        Remote stub = null;

        if (obj == null)
            throw new NullPointerException("invalid argument to toStub");

        // if the given object is an instance
        // of a stub class, just return the stub.

        if (obj instanceof Stub || obj instanceof DynamicStub || obj instanceof RemoteStub) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "toStub:161", obj.getClass());
            return obj;
        }

        // if the object is an instance of
        // _Tie, get its stub.
        Tie tie = Util.getTie(obj);
        if (tie != null) {
            // The object has a registered tie, so it is exported to IIOP and its stub is built
            // from that tie.
            stub = Utility.loadStub(tie, null, null, true);
        } else {
            // With no registered tie, a loadable tie class means the object is an IIOP servant
            // that was never exported, so stub stays null and the call fails below. Only objects
            // without a tie class are asked for a JRMP stub.
            if (Utility.loadTie(obj) == null)// if it is an rmi-JRMP object
                stub = JDKBridge.getJRMPStub(obj);
        }

        if (stub == null)
            throw new NoSuchObjectException("object (" + obj.getClass() + ") not exported");

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "toStub:198", stub.getClass());

        return stub;
    }

    /**
     * Only server objects can be unexported, so stubs of any kind are rejected.
     */
    public void unexportObject(Remote obj) throws NoSuchObjectException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject:218", obj == null ? null : obj.getClass());
        }

        if (obj == null)
            throw new NullPointerException("invalid argument to unexportObject");

        if (obj instanceof Stub || obj instanceof DynamicStub || obj instanceof RemoteStub) {
            throw new NoSuchObjectException(obj.getClass() + ": can only unexport a server object.");
        }

        if (Util.getTie(obj) != null)
            Util.unexportObject(obj);
        else {
            // A tie class that can be loaded but is not registered means an IIOP servant that was
            // never exported. It is reported as not exported rather than handed to JRMP.
            if (Utility.loadTie(obj) != null) {
                throw new NoSuchObjectException("Object (" + obj.getClass() + ") not exported.");
            } else { // it is an rmi-JRMP object
                JDKBridge.unexportJRMP(obj);
            }
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:269");
        }
    }

    /**
     * A null narrowFrom yields null before narrowTo is checked, so narrow(null, null) returns null
     * instead of throwing. Any other failure ends in ClassCastException.
     */
    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "narrow:287", narrowFrom == null ? null : narrowFrom.getClass(), narrowTo);
        }

        Object result = null;

        if (narrowFrom == null) {
            return null;
        }

        if (narrowTo == null) {
            throw new NullPointerException("invalid second argument to narrow");
        }

        Class type = narrowFrom.getClass();

        try {

            // If the object already is a narrowTo, stubs are still re-created through
            // loadStubForStub. Plain objects are returned as they are.
            if (narrowTo.isAssignableFrom(type)) {

                // Applications are allowed to narrow to a class that
                // their narrowFrom instance is an instance of.
                if (narrowFrom instanceof Stub || narrowFrom instanceof DynamicStub) {
                    result = Utility.loadStubForStub((Remote) narrowFrom, narrowTo);
                } else {
                    result = narrowFrom;
                }
            } else if (narrowTo.isInterface() && narrowTo != (serializableClass == null ? (serializableClass = loadClass("java.io.Serializable")) : serializableClass) && narrowTo != (externalizableClass == null ? (externalizableClass = loadClass("java.io.Externalizable")) : externalizableClass)) {
                // See if one of the interfaces in the class
                // hierarchy of the narrowFrom obj implements/extends
                // the narrowTo type. If the class extends an interface,
                // it appears only in the interface list, and not in the
                // the superclass. We must use _is_a to determine this.
                // Note that _is_a will fail is a PRO is modifying the
                // behavior of _is_a. This is not a bug since they
                // should have used narrow instead to get the stub.

                ObjectImpl o = null;

                if (narrowFrom instanceof DynamicStub) {
                    o = ((DynamicStub) narrowFrom).getStub();
                } else {
                    // Any object reaching this cast that is not an ObjectImpl throws
                    // ClassCastException, which is logged and rethrown below.
                    o = (ObjectImpl) narrowFrom;
                }

                // The remote type check uses the repository id of narrowTo. A false answer leaves
                // result null, which becomes ClassCastException.
                if (o._is_a(RepositoryId.createForAnyType(narrowTo))) {
                    try {
                        result = Utility.loadStub(o, narrowTo);
                    } catch (ClassNotFoundException e) {
                        throw new ClassCastException("Unable to load class: " + e.getMessage());
                    }
                }
            }
        } catch (ClassCastException cce) {
            ORBRas.orbTrcLogger.exception(4104L, this, "narrow:380", cce);
            throw cce;
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "narrow:386", ex);
            result = null;
        }

        if (result == null) {
            throw new ClassCastException("cannot cast " + narrowFrom.getClass() + " to " + narrowTo);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "narrow:398");
        }

        return result;
    }

    /**
     * Connects target to the ORB of source. orb stays null when source is a JRMP object, and that
     * null is what rules out mixing IIOP and JRMP below.
     */
    public void connect(Remote target, Remote source) throws RemoteException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "connect:422", target == null ? null : target.getClass(), source == null ? null : source.getClass());
        }

        if (target == null) {
            throw new NullPointerException("invalid first argument to connect");
        }

        if (source == null) {
            throw new NullPointerException("invalid second argument to connect");
        }

        ORB orb = null;

        try {
            // get orb
            if (source instanceof ObjectImpl) {
                orb = ((ObjectImpl) source)._orb();
            } else if (source instanceof DynamicStub) { // if it is a dynamic stub
                orb = ((DynamicStub) source).getStub()._orb();
            } else { // it can be an implementation object exported to IIOP or JRMP
                Tie tie = Util.getTie(source);

                if (tie == null) { // it may be a JRMP implementation object
                    // Without a registered tie, a loadable tie class means an unexported IIOP
                    // servant, which is an error. Otherwise source is taken as JRMP and orb stays
                    // null.
                    if (Utility.loadTie(source) != null) {
                        throw new RemoteException("source (" + source.getClass() + ") object not exported");
                    }
                } else {
                    orb = tie.orb();
                }
            }
        } catch (org.omg.CORBA.SystemException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "connect:470", ex);
            throw new RemoteException("source (" + source.getClass() + ") object not connected");
        }

        boolean targetExportedToIIOP;
        Tie tie = null;

        if (target instanceof RemoteStub) { // if it is an RMI-JRMP stub
            targetExportedToIIOP = false;
        } else if ((target instanceof Stub || target instanceof DynamicStub)) { // if it is a static stub or a dynamic stub, ie a stub to an IIOP object
            targetExportedToIIOP = true;
        } else { // it can either be an implementation object or a JRMP object
            tie = Util.getTie(target);

            if (tie != null) {
                targetExportedToIIOP = true;
            } else { // it may be a JRMP implementation object
                if (Utility.loadTie(target) != null) {
                    throw new RemoteException("target (" + target.getClass() + ") servant not exported");
                } else {
                    targetExportedToIIOP = false;
                }
            }
        }

        // An IIOP target needs an ORB from source, so a JRMP source is rejected here.
        if (targetExportedToIIOP) { // if it is an IIOP object
            if (orb == null) {
                throw new RemoteException("source (" + source.getClass() + ") object is JRMP, " + "target (" + target.getClass() + ") is IIOP");
            }

            try {
                if (tie == null) {
                    if (target instanceof DynamicStub) {
                        ((DynamicStub) target).getStub().connect(orb);
                    } else {
                        ((Stub) target).connect(orb);
                    }
                } else {
                    try {
                        // tie.orb() throws SystemException when the tie is disconnected. That case
                        // is handled in the catch below by reconnecting to the source ORB.
                        ORB orb2 = tie.orb();

                        // Connecting a tie again to the same ORB is a quiet no-op, and the early
                        // return skips the exit trace. A different ORB is an error.
                        if (orb2 != orb) {
                            throw new RemoteException("target (" + target.getClass() + ") object was already connected");
                        }
                        // else the framework called twice the connect method (this is allowed)
                        return;

                    } catch (org.omg.CORBA.SystemException bad) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "connect:570", bad.toString());
                        // the tie was disconnected, reconnect
                        tie.orb(orb);
                    }
                }

            } catch (org.omg.CORBA.SystemException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "connect:587", ex);
                throw new RemoteException("target (" + target.getClass() + ") object was already connected");
            }
        } else { // it is a JRMP implementation object or an RMI-JRMP stub
            // A JRMP target cannot be connected to a source exported to IIOP.
            if (orb != null) {
                throw new RemoteException("source (" + source.getClass() + ") object exported to IIOP, " + "target (" + target.getClass() + ") is JRMP");
            }

            // nothing else to do; only IIOP objects are connected
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "connect:599");
        }
    }

    static Class serializableClass;

    static Class externalizableClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
