package com.ibm.rmi.util;

import java.rmi.Remote;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

/**
 * Helpers of the ORB: big-endian numbers in byte arrays, and the RMI-IIOP naming rules that find
 * the tie of an implementation class (_Impl_Tie) and the stub of a remote interface
 * (_Interface_Stub), in the class's own package or under org.omg.stub.
 */
public final class Utility
{
    private Utility()
    {
    }

    // ties whose stubs were made while the tie had no ORB, by stub; StubDelegateImpl.connect
    // takes them out again
    private static final Map tieForStub = new IdentityHashMap();

    /**
     * Lowercase digits, two per byte.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String bytesToHexString(byte[] bytes)
    {
        // null gives the text "null" instead of throwing.
        if (bytes == null)
            return "null";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
            sb.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
        return sb.toString();
    }

    public static void intToBytes(int value, byte[] bytes, int offset)
    {
        // Big-endian, four bytes from offset: 0x01020304 gives 01 02 03 04. offset+3 must be
        // within the array.
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    public static void shortToBytes(short value, byte[] bytes, int offset)
    {
        bytes[offset] = (byte) (value >>> 8);
        bytes[offset + 1] = (byte) value;
    }

    public static int bytesToInt(byte[] bytes, int offset)
    {
        // The first byte needs no mask, because shifting it by 24 drops the sign-extended bits.
        // The others are masked; ff ff ff fe gives -2.
        return (bytes[offset] << 24) | ((bytes[offset + 1] & 0xff) << 16)
            | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static short bytesToShort(byte[] bytes, int offset)
    {
        // The cast drops the sign-extended upper bits of the first byte.
        return (short) ((bytes[offset] << 8) | (bytes[offset + 1] & 0xff));
    }

    /**
     * Returns a new tie for the implementation object, from the first class up its superclass
     * chain that has one, or null when none has (a JRMP object).
     */
    public static Tie loadTie(Remote obj)
    {
        // Object itself is not searched. Each class is tried with its own loader; pkg.FooImpl
        // gives pkg._FooImpl_Tie.
        for (Class c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            Object tie = newInstance(c.getName(), "_Tie", c.getClassLoader());
            // A class by that name that is not a Tie is passed over, and the superclass is tried
            // next.
            if (tie instanceof Tie)
                return (Tie) tie;
        }
        return null;
    }

    /**
     * Returns a stub for the object of the tie, of the stub class of the tie's most derived
     * interface (of each of its interfaces in turn unless onlyMostDerived); the callers give no
     * stub class or codebase. A tie with an ORB shares its delegate with the stub; a stub of a tie
     * without one is kept apart until the stub is connected.
     */
    public static Remote loadStub(Tie tie, Class stubClass, String remoteCodebase, boolean onlyMostDerived)
    {
        // The tie must be an ObjectImpl or a Servant, otherwise the cast fails. ids[0] is the most
        // derived interface.
        String[] ids = (tie instanceof ObjectImpl) ? ((ObjectImpl) tie)._ids()
            : ((Servant) tie)._all_interfaces(null, null);
        ClassLoader loader = tie.getClass().getClassLoader();
        Object stub = null;
        // The loop stops at the first stub found. onlyMostDerived limits it to ids[0].
        for (int i = 0; stub == null && i < ids.length && (i == 0 || !onlyMostDerived); i++)
        {
            String type = RepositoryId.typeName(ids[i]);
            // Ids that are neither RMI nor IDL are skipped.
            if (type != null)
                stub = newInstance(type, "_Stub", loader);
        }
        // Also null when no stub class was found at all.
        if (!(stub instanceof Stub))
            return null;
        // A Servant tie fails the cast, and an ObjectImpl tie with no delegate throws
        // BAD_OPERATION. Either way the tie is kept until the stub connects.
        try
        {
            ((Stub) stub)._set_delegate(((ObjectImpl) tie)._get_delegate());
        }
        catch (BAD_OPERATION | ClassCastException notConnected)
        {
            // The map is static and shared across threads; getAndForgetTie locks the same object.
            synchronized (tieForStub)
            {
                tieForStub.put(stub, tie);
            }
        }
        return (Remote) stub;
    }

    /**
     * Returns a stub of the stub class of the interface type, sharing the object's delegate.
     */
    public static Object loadStub(ObjectImpl obj, Class type) throws ClassNotFoundException
    {
        // Found through the interface's own loader, first in its package and then under
        // org.omg.stub.
        Object stub = newInstance(type.getName(), "_Stub", type.getClassLoader());
        // Names the expected class, pkg._Name_Stub, in the exception.
        if (!(stub instanceof ObjectImpl))
            throw new ClassNotFoundException(stubName(type.getName()));
        ((ObjectImpl) stub)._set_delegate(obj._get_delegate());
        return stub;
    }

    /**
     * The stub to narrow a stub to a type that its class already has: the stub itself.
     */
    public static Object loadStubForStub(Remote stub, Class type)
    {
        // No new stub is made; null when the stub's class is not of the type.
        return type.isInstance(stub) ? stub : null;
    }

    /**
     * Returns and forgets the tie kept for a stub made while the tie had no ORB.
     */
    public static Tie getAndForgetTie(Object stub)
    {
        synchronized (tieForStub)
        {
            return (Tie) tieForStub.remove(stub);
        }
    }

    /**
     * Returns what stands for obj on the wire of the ORB: an exported implementation object gives
     * the stub of its tie, connected to the ORB first; a stub is connected to the ORB; other
     * objects are returned as they are. A remote implementation object that is not exported
     * raises INV_OBJREF.
     */
    public static Object autoConnect(Object obj, ORB orb, boolean onlyMostDerived)
    {
        if (obj == null)
            return null;
        if (obj instanceof Stub)
        {
            Stub stub = (Stub) obj;
            try
            {
                // Only a probe: BAD_OPERATION here means the stub has no delegate yet.
                stub._get_delegate();
            }
            catch (BAD_OPERATION notConnected)
            {
                try
                {
                    stub.connect(orb);
                }
                catch (java.rmi.RemoteException e)
                {
                    // The RemoteException is reported as INV_OBJREF, keeping only its message.
                    throw new INV_OBJREF(e.getMessage(), 0, CompletionStatus.COMPLETED_NO);
                }
            }
            return stub;
        }
        // An ObjectImpl is already a CORBA object and is returned unchanged below.
        if (obj instanceof Remote && !(obj instanceof ObjectImpl))
        {
            Tie tie = Util.getTie((Remote) obj);
            if (tie == null)
                throw new INV_OBJREF("object " + obj.getClass().getName() + " is not exported", 0, CompletionStatus.COMPLETED_NO);
            try
            {
                // An ORB the tie already has is kept; only a tie without one is given this ORB.
                tie.orb();
            }
            catch (BAD_OPERATION notConnected)
            {
                tie.orb(orb);
            }
            // null when no stub class exists for the tie's interfaces.
            return loadStub(tie, null, null, onlyMostDerived);
        }
        return obj;
    }

    /**
     * Throws BAD_PARAM with the OMG minor code 6 (a class that is not serializable).
     */
    public static void throwNotSerializableForCorba(String className)
    {
        // The minor code is the OMG vendor minor code id 0x4F4D0000 combined with 6.
        throw new BAD_PARAM(className, 0x4F4D0006, CompletionStatus.COMPLETED_MAYBE);
    }

    private static String stubName(String typeName)
    {
        return helperName(typeName, "_Stub");
    }

    // pkg.Name gives pkg._Name<suffix>
    private static String helperName(String typeName, String suffix)
    {
        int dot = typeName.lastIndexOf('.');
        // Example: "a.b.Foo" with "_Stub" gives "a.b._Foo_Stub". With no dot, dot is -1 and "Foo"
        // gives "_Foo_Stub".
        return typeName.substring(0, dot + 1) + "_" + typeName.substring(dot + 1) + suffix;
    }

    // a new instance of pkg._Name<suffix> or org.omg.stub.pkg._Name<suffix>, or null
    private static Object newInstance(String typeName, String suffix, ClassLoader loader)
    {
        String name = helperName(typeName, suffix);
        // The class's own package is tried first, then org.omg.stub.
        String[] names = { name, "org.omg.stub." + name };
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                // Initializes the class and needs an accessible no-argument constructor.
                return Class.forName(names[i], true, loader).newInstance();
            }
            catch (ClassNotFoundException e)
            {
                // try the next name
            }
            catch (Exception e)
            {
                // Any other failure ends the search with null, without trying the second name.
                return null;
            }
        }
        return null;
    }
}
