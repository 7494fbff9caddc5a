package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.ObjectImpl;

/**
 * Implements the <code>javax.rmi.CORBA.StubDelegate</code> interface. <code>StubDelegate</code> instances will implement that the tasks delegated to the delegate objects by the methods in <code>javax.rmi.CORBA.Stub</code>.
 * 
 * @see javax.rmi.CORBA.Stub
 */
public class StubDelegateImpl implements StubDelegate {
    /**
     * <code>hashCode</code> returns an integer which represents the hash code for the entire stub. The algorithm for <code>hashCode</code> <em>must</em> be the same for all <code>StubDelegate</code> instances in all vendor implementations. This is important because vendors may chose to implement the same stub using multiple delegate instances (one <code>StubDelegate</code> per ORB, for example).
     * 
     * @param self
     *                   The stub for which this delegate is performing hashCode.
     * @return  the hash code for the stub.
     * @see java.lang.Object#hashCode()
     */
    public int hashCode(Stub self) {
        // The hash is built only from the stub's IOR bytes: type id, profile tags and profile
        // data. So every delegate for the same IOR gives the same value. Zero means not yet
        // computed, so a hash that really comes out as 0 is computed again on each call.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "hashCode:122", self == null ? null : self.getClass());

        init(self);

        if (hashCode == 0) {
            for (int i = 0; i < typeLength; i++) {
                // Polynomial hash with base 37. For example, type bytes {1, 2} give (0*37+1)*37+2
                // = 39. int overflow wraps, which is harmless here.
                hashCode = hashCode * 37 + typeData[i];
            }

            for (int ctnr = 0; ctnr < numProfiles; ++ctnr) {
                hashCode = hashCode * 37 + profileTags[ctnr];

                for (int i = 0; i < profileData[ctnr].length; i++) {
                    hashCode = hashCode * 37 + profileData[ctnr][i];
                }
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "hashCode:144", "hashCode=" + hashCode);
        }

        return hashCode;
    }

    // Contains a cached hashCode for quicker lookup
    private transient int hashCode = 0;

    /**
     * Tests this object for equality with the specified object.
     * 
     * @param self
     *                   the stub for which this delegate is performing equals.
     * @param obj
     *                   The object for which the comparison is being made.
     * @return  True if this object is the same as the object argument; false otherwise.
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Stub self, Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "equals:163", self == null ? null : self.getClass(), obj == null ? null : obj.getClass());

        if (obj == null)
            return false;

        init(self);

        if (obj instanceof StubDelegateImpl) {
            StubDelegateImpl that = (StubDelegateImpl) obj;

            // The cached hashCode fields are compared only when both have been computed, since
            // zero means not yet computed.
            if (that.hashCode != 0 && this.hashCode != 0 && that.hashCode != this.hashCode)
                return false;

            if (that.typeLength != this.typeLength)
                return false;

            for (int i = 0; i < this.typeLength; i++) {
                if (this.typeData[i] != that.typeData[i])
                    return false;
            }

            if (that.numProfiles != this.numProfiles)
                return false;

            for (int ctnr = 0; ctnr < numProfiles; ++ctnr) {
                if (that.profileTags[ctnr] != this.profileTags[ctnr])
                    return false;

                if (that.profileData[ctnr].length != this.profileData[ctnr].length)
                    return false;

                for (int i = 0; i < this.profileData[ctnr].length; i++) {
                    if (that.profileData[ctnr][i] != this.profileData[ctnr][i])
                        return false;
                }
            }
            return true;
        }

        // For anything that is not a delegate, equality is handed to the other object.
        return obj.equals(this);
    }

    /**
     * Return the string representation of the stub. Note that passing the string representation of a stub between clients is not portable across vendors and is strongly discouraged. This is primarily intended as a debugging mechanism.
     * 
     * @param self
     *                   the stub for which this delegate is performing toString.
     * @return  a string representation of this stub.
     * @see java.lang.Object#toString()
     */
    public String toString(Stub self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "toString:215", self == null ? null : self.getClass());

        try {
            return self._orb().object_to_string(self);

        } catch (org.omg.CORBA.BAD_OPERATION bad) {
            ORBRas.orbTrcLogger.exception(4104L, this, "toString:226", bad);
        }

        return null;
    }

    /**
     * Attempt to connect the <code>javax.rmi.CORBA.Stub</code> to an ORB, if it is not already connected. Usually, a stub is "connected" using the <code>java.rmi.PortableRemoteObject.narrow</code> method. However, this is not possible in the case of a null or nil object reference, so we provide access to this method should it be necessary.
     * 
     * @param stub
     *                   the stub for which this delegate is performing connect.
     * @param orb
     *                   The <code>org.omg.CORBA.ORB</code> instance with which to connect the stub.
     * @exception java.rmi.RemoteException
     *                   The method will throw <code>java.rmi.RemoteException</code> if the stub is already connected to a <b>different</b> ORB.
     * @see javax.rmi.CORBA.Stub
     */
    public void connect(Stub stub, ORB orb) throws RemoteException {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "connect:249", stub == null ? null : stub.getClass(), orb == null ? null : orb.getClass());

        boolean error = false;

        try {
            // If the stub is already connected, check that it is connected to the given orb.
            org.omg.CORBA.portable.Delegate oldDel = stub._get_delegate();

            if (oldDel instanceof DisconnectedDelegate)
                throw new BAD_OPERATION("The stub has been previously disconnected");

            // A stub with no delegate yet throws BAD_OPERATION here, and that is what sends the
            // flow into the reconnect path below.
            ORB orb2 = oldDel.orb(stub);

            if (orb2 != orb) {

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "connect:275", "error - different orbs");
                error = true;
            }

        } catch (org.omg.CORBA.BAD_OPERATION bad) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "connect:286", bad.toString());

            // No captured IOR data means the stub was never serialized or initialized, so the only
            // way to connect it is through a tie remembered for this stub.
            if (numProfiles == 0) {

                Tie tie = Utility.getAndForgetTie(stub);

                if (tie == null) {

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "connect:305", "error - tie is null");
                    error = true;

                } else {
                    try {
                        // check which orb the tie is connected to
                        ORB orb2 = tie.orb();

                        if (null == orb2)
                            throw new BAD_OPERATION("The tie has been previously disconnected");

                        if (orb2 != orb) {

                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.trace(8208L, this, "connect:330", "error - tie connected to different orb");
                            error = true;
                        } else {
                            // the framework called twice connect (this is allowed)
                            stub._set_delegate(((ObjectImpl) tie)._get_delegate());
                        }

                    } catch (org.omg.CORBA.BAD_OPERATION bad2) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "connect:343", bad2.toString());
                        // the tie was disconnected, reconnect it
                        tie.orb(orb);
                        // Reconnecting the tie also gives the stub the tie's delegate, so both
                        // point at the same ORB binding.
                        stub._set_delegate(((ObjectImpl) tie)._get_delegate());
                    }
                }
            } else {

                try {
                    // Get or create static stub corresponding to the IOR
                    org.omg.CORBA.portable.OutputStream out = orb.create_output_stream();

                    // Rebuilds an encapsulated IOR in the same layout init reads: type length,
                    // type bytes, profile count, then a tag, length and bytes for each profile.
                    // Reading it back as an object gives a delegate bound to the given ORB.
                    out.write_long(this.typeLength);
                    out.write_octet_array(this.typeData, 0, this.typeLength);
                    out.write_long(this.numProfiles);

                    for (int ctnr = 0; ctnr < this.numProfiles; ++ctnr) {

                        out.write_long(this.profileTags[ctnr]);
                        out.write_long(this.profileData[ctnr].length);
                        out.write_octet_array(this.profileData[ctnr], 0, this.profileData[ctnr].length);
                    }

                    org.omg.CORBA.portable.InputStream in = out.create_input_stream();
                    org.omg.CORBA.Object stobj = in.read_Object();

                    stub._set_delegate(((ObjectImpl) stobj)._get_delegate());
                } catch (Exception ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "connect:385", ex);
                    error = true;
                }
            }
        }

        if (error)
            throw new java.rmi.RemoteException("CORBA BAD_OPERATION 0 connecting " + (stub == null ? "<null>" : stub.getClass().getName()));

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "connect:399");
        }
    }

    /**
     * Provide a custom implementation of <code>Stub.readObject</code>.
     * 
     * @param self
     *                   the stub for which this delegate is performing readObject.
     * @param stream
     *                   is the object input stream.
     * @exception IOException
     *                   <code>IOException</code> <code>ClassNotFoundException</code>
     *                   <code>Exception</code>
     * @see javax.rmi.CORBA.Stub#_readObject(ObjectInputStream)
     */
    public void readObject(Stub self, ObjectInputStream stream) throws IOException, ClassNotFoundException {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "readObject:413", self == null ? null : self.getClass(), stream == null ? null : stream.getClass());

        // Mirrors writeObject exactly. A negative type length is rejected inside readBytes before
        // any array is allocated.
        typeLength = stream.readInt();
        byte[] typeBytes = readBytes(stream, typeLength);
        typeData = (byte[]) ExtendedSystem.newArray(byte.class, typeLength, this);
        System.arraycopy(typeBytes, 0, typeData, 0, typeLength);

        int profileCount = stream.readInt();
        if (profileCount < 0)
            throw new StreamCorruptedException("invalid profile count: " + profileCount);

        ArrayList tags = new ArrayList();
        ArrayList data = new ArrayList();

        // Profiles are read into growable lists first, so a large declared count does not allocate
        // arrays before the data really arrives.
        for (int i = 0; i < profileCount; i++) {
            tags.add(new Integer(stream.readInt()));
            data.add(readBytes(stream, stream.readInt()));
        }

        numProfiles = profileCount;
        profileTags = (int[]) ExtendedSystem.newArray(int.class, numProfiles, this);
        profileData = (byte[][]) ExtendedSystem.newArray(byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass, numProfiles, this);

        for (int i = 0; i < numProfiles; i++) {
            profileTags[i] = ((Integer) tags.get(i)).intValue();
            profileData[i] = (byte[]) data.get(i);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "readObject:436");

    }

    /**
     * Provide a custom implementation of <code>Stub.writeObject</code>.
     * 
     * @param self
     *                   the stub for which this delegate is performing writeObject.
     * @param stream
     *                   the object output stream.
     * @exception IOException
     *                   The method will throw <code>IOException</code>
     * @see javax.rmi.CORBA.Stub#_writeObject(ObjectOutputStream)
     */
    public void writeObject(Stub self, ObjectOutputStream stream) throws IOException {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "writeObject:454", self == null ? null : self.getClass(), stream == null ? null : stream.getClass());

        // The IOR data must be captured from the live stub before it can be written. A stub whose
        // init failed writes zero profiles.
        init(self);

        stream.writeInt(typeLength);
        stream.write(typeData);
        stream.writeInt(numProfiles);

        for (int i = 0; i < numProfiles; i++) {
            stream.writeInt(profileTags[i]);
            stream.writeInt(profileData[i].length);
            stream.write(profileData[i]);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "writeObject:473");

    }

    /*
     * Initialize the stub object with type and profile data
     */
    private void init(Stub self) {
        // Runs once. numProfiles stays 0 until an IOR has been captured, so a stub whose IOR has
        // no profiles is marshalled again on every call.
        if (numProfiles == 0) {
            try {
                // Marshalling the stub and reading it back yields its IOR in wire form: type id
                // length and bytes, then the tagged profiles.
                org.omg.CORBA.portable.OutputStream out = self._orb().create_output_stream();

                out.write_Object(self);

                org.omg.CORBA.portable.InputStream in = out.create_input_stream();

                typeLength = in.read_long();
                typeData = (byte[]) ExtendedSystem.newArray(byte.class, typeLength, this);
                in.read_octet_array(typeData, 0, typeLength);
                numProfiles = in.read_long();
                profileTags = (int[]) ExtendedSystem.newArray(int.class, numProfiles, this);
                profileData = (byte[][]) ExtendedSystem.newArray(byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass, numProfiles, this);

                for (int i = 0; i < numProfiles; i++) {
                    profileTags[i] = in.read_long();
                    profileData[i] = new byte[in.read_long()];
                    in.read_octet_array(profileData[i], 0, profileData[i].length);
                }
            } catch (org.omg.CORBA.BAD_OPERATION ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "init:104", ex);
            }
        }
    }

    // Stub info for deferred construction of a new stub
    private transient int typeLength;

    private transient byte typeData[];

    private transient int numProfiles = 0;

    private transient int[] profileTags;

    private transient byte[][] profileData;

    /**
     * Set the targets profile data in the proxy
     */
    public void setProfileData(StubDelegateImpl msd) {
        if (msd != null) {
            this.typeLength = msd.typeLength;
            this.typeData = msd.typeData;
            this.numProfiles = msd.numProfiles;
            this.profileTags = msd.profileTags;
            this.profileData = msd.profileData;
        }
    }

    static Class byteArrayClass;

    /**
     * Reads exactly length bytes in chunks of up to 8192. The buffer grows only as data arrives,
     * so a huge declared length cannot force one big allocation. End of stream before length bytes
     * gives EOFException.
     */
    private static byte[] readBytes(ObjectInputStream stream, int length) throws IOException {
        if (length < 0)
            throw new StreamCorruptedException("invalid length: " + length);
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = stream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0)
                throw new EOFException();
            bytes.write(buffer, 0, n);
            remaining -= n;
        }
        return bytes.toByteArray();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
