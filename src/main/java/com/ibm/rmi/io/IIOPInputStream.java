/*
 * Reads Java objects and primitive data from a CORBA input stream, offering the
 * ObjectInputStream-style API that readObject and readExternal methods call back into.
 * simpleReadObject is the entry point: simpleReadObjectInternal picks array, Externalizable,
 * Serializable or sender-description handling, allocates the instance through reflective
 * constructors and caches it so later indirections resolve to it, then reads superclass data
 * before subclass data. When the CDR stream returns the PENDING_READ sentinel for a nested value,
 * the remaining work is pushed on pendingReadStack and simpleReadObjectLoop drives the reads in a
 * loop instead of by deep recursion. currentObject, currentClassDesc and currentFVD tell
 * defaultReadObject, readFields and registerValidation which object is being read. currentEnclose
 * brackets format-2 custom data with start_value/end_value. clearStream resets all per-read state
 * before an instance is reused.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOInputStream;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.ObjectInputValidation;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IndirectionException;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * Instances are reusable: inUse marks the outermost simpleReadObject call, stays set until
 * clearStream, and clearStream also empties the caches, callbacks and pending-read stack.
 */
public class IIOPInputStream extends InputStreamHook implements IOInputStream {
    private static final String thisClassName = "com.ibm.rmi.io.IIOPInputStream";
    /** Value to control what methods are used to unmarshal objects.
      * True forces us to use the generic orb portable methods instead of the proprietary
      * IBM methods.  Should normally be set to False.
      */
    public static boolean usePortableInterface = false;
    /** Private flag indicating whether to force the use of v1 format
     * i.e. FullValueDescription
     */
    private static boolean useFVDOnly = false;

    /**
     * Argument list for the reflective call to a class's readObject method; it holds this stream,
     * so the invoked readObject reads through these same methods and shares the current object and
     * enclosure state.
     */
    private final Object[] readObjectArglist = { this };

    /** The orb input stream */
    private InputStream orbStream;
    /** The stream format version - 1 or 2 */
    private byte formatVersion;
    /** The IBM orb input stream.  Set if it is available */
    private CDRInputStream cdrStream;
    /** The portable ORB valuetype stream interface. */
    private ValueInputStream valueStream;
    
    /** Saves references to all deserialized objects */
    protected Hashtable marshalledObjectTable = null;
    /** The sending context - for v1 custom marshalling support */
    private CodeBase cbSender;
    /** Saves the object being currently processed */
    private Object currentObject = null;
    /** Saves the class description being currently processed */
    private ObjectStreamClass currentClassDesc = null;
    /** The class with a readResolve method awaiting resolution */
    private ObjectStreamClass readResolveClassDesc = null;
    /** Saves the offset of the object being currently processed */
    private int currentOffset;
    /** Saves the full value description being currently processed, or null */
    private FullValueDescription currentFVD = null;
    /** Holds state about pending reads */
    private PendingReadStack pendingReadStack = new PendingReadStack();
    /** Wrapper used to make a ValueMember look like a FieldDescription */
    private ValueMemberWrapper wrapper = new ValueMemberWrapper();

    /** No custom data enclosure is pending */
    private static final int ENCLOSE_NONE = 0;
    /** Indicates the startValue call is still pending */
    private static final int ENCLOSE_START = 1;
    /** Indicates the startValue call has occurred (and endValue is pending) */
    private static final int ENCLOSE_END = 2;
    /** Indicates the class did not have custom marshaling */
    private static final int ENCLOSE_EMPTY = 3;
    /** The state of custom valuetype data processing.
     * A value other than NONE means custom data reading is still pending.
     */
    private int currentEnclose = ENCLOSE_NONE;

    // The list of ObjectInputValidation callbacks
    private Vector callbacks = null;
    // Indicates whether this instance is in use.
    private boolean inUse = false;

    /**
     * Shared by every instance: maps a Class to the Constructor found by allocateNewObject, so the
     * privileged reflective lookup runs once per class until ibmJVMTidyUp clears it.
     */
    private static Hashtable classToCtorCache = new Hashtable();
    /**
     * Handles to private methods of java.io.ObjectStreamClass, looked up and made accessible once
     * in the static initializer; allocateNewObject invokes them with the class to instantiate.
     */
    private static final Method methodGetSerializableConstructor;
    private static final Method methodGetExternalizableConstructor;
    /**
     * Lazily filled Class objects, loaded through classForName the first time each one is needed.
     */
    static Class classClass;
    static Class objectStreamClassClass;
    static Class optionalDataExceptionClass;

    // Initialize methodGetSerializableConstructor
    static {
        // Both private constructor-lookup methods take a single Class parameter, so one
        // argument-type array serves both lookups.
        Class[] classArgs = new Class[] {((classClass == null) ? (classClass = classForName("java.lang.Class")) : classClass)};
        try {
            Class c = ((objectStreamClassClass == null) ? (objectStreamClassClass = classForName("java.io.ObjectStreamClass")) : objectStreamClassClass);
            // The lookup runs under AccessController.doPrivileged because the target is a
            // declared, non-public method of a JDK class.
            methodGetSerializableConstructor = getDeclaredMethod(c, "getSerializableConstructor", classArgs);
            setAccessible(methodGetSerializableConstructor);
            c = ((objectStreamClassClass == null) ? (objectStreamClassClass = classForName("java.io.ObjectStreamClass")) : objectStreamClassClass);
            methodGetExternalizableConstructor = getDeclaredMethod(c, "getExternalizableConstructor", classArgs);
            setAccessible(methodGetExternalizableConstructor);
        } catch (NoSuchMethodException e) {
            // A missing method makes class initialization fail, so the problem shows up when the
            // class is first used rather than on the first object read.
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "<clinit>:2154", e);
            throw new ExceptionInInitializerError(e);
        }
	}

    /**
     * Controls whether the code always uses FullValueDescription
     */
    public static void setTestFVDFlag(boolean useFVD)
    {
        // When set, useFullValueDescription returns true for every Serializable read, forcing the
        // sender-description path even when the repository ids match.
        useFVDOnly = useFVD;
    }

    public IIOPInputStream() throws IOException {
        super();
    }

    /**
     * Sets this input stream to use the specified ORB input stream.
     */
    public final void setOrbStream(InputStream is) {
        // A CDRInputStream is also cast to ValueInputStream, so the format-2 enclosure calls and
        // the fast read methods use the same stream object.
        orbStream = is;
        if ( (is instanceof CDRInputStream) ) {
            cdrStream = (CDRInputStream)is;
            valueStream = (ValueInputStream) is;
        } else if ( (is instanceof ValueInputStream) ) {
            valueStream = (ValueInputStream) is;
        }
        // Clearing cdrStream sends every read down the portable branches, which resolve
        // indirections through marshalledObjectTable instead of the CDR stream's own value cache.
        if ( usePortableInterface ) {
            cdrStream = null;
        }
    }

    /**
     * Sets the sending context to be used (may be null)
     */
    public final void setSender(CodeBase cb) {
        cbSender = cb;
    }

    /** Validates the encoding format version and sets the format version.
     * Versions 1 and 2 are supported; version 2 needs a valuetype stream.
     */
    private void setFormatVersion(byte version) {
        // The version is stored before it is checked. Example: version 3 throws MARSHAL; version 2
        // with no ValueInputStream throws BAD_PARAM; version 1 is always accepted, as is any byte
        // value below 1.
        formatVersion = version;
        if ( version > 2 ) {
            throw new MARSHAL("Requested stream format not supported",
                              1330446343, CompletionStatus.COMPLETED_MAYBE);
        }
        if ( (version > 1) && (valueStream == null) ) {
            throw new BAD_PARAM("ORB stream does not support format version",
                                1330446377, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /** Reads pending fields from the stream and returns a Hashtable.
     * Uses the members of the FullValueDescription when one is present.
     */
    protected Hashtable readClassFields()
        throws ClassNotFoundException, IOException {
        Hashtable hashTable;
        // No ValueStream start_value/end_value calls are needed here
        int saved = currentEnclose;
        currentEnclose = ENCLOSE_NONE;
        // Uses the sender's member list when the object is being read through a
        // FullValueDescription, otherwise the local class's field list.
        if (currentFVD != null) {
            hashTable = readClassFields(currentFVD.members);
        } else {
            hashTable = readClassFields(currentClassDesc.getFieldsNoCopy());
        }
        currentEnclose = saved;
        return hashTable;
    }

    /** Reads a reference to an object from the stream */
    public final Object readObjectDelegate()
        throws IOException, ClassNotFoundException
    {
        // startEnclosure runs before the state is saved, so an opened enclosure (ENCLOSE_END) is
        // what gets restored after the nested read.
        startEnclosure();
        int saved = currentEnclose;
        Object obj = null;

        try {
            if (cdrStream == null) {
                try {
                    // Portable path: an IndirectionException means the value was already read, and
                    // its offset is the key addToCache used in marshalledObjectTable.
                    obj = orbStream.read_abstract_interface();
                } catch (org.omg.CORBA.portable.IndirectionException ie) {
                    Integer offset = new Integer(ie.offset);
                    obj = marshalledObjectTable.get(offset);
                }
            } else {
                // The fast path returns PENDING_READ when the stream has read a value header whose
                // body this class must read; repository id and class are then fetched inside
                // simpleReadObjectLoop.
                obj = cdrStream.fast_read_abstract_interface();
                if (obj == CDRInputStream.PENDING_READ) {
                    // The chunking flag and value indirection are captured before nested reading
                    // changes the CDR stream state; both are needed later by doPostReadProcessing.
                    boolean isChunked = cdrStream.getPrevIsChunked();
                    currentOffset = cdrStream.getValueIndirection();
                    int indirection = currentOffset;
                    // Break the recursion before reading the nested value
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }
                    obj = simpleReadObjectLoop(obj);
                    obj = doPostReadProcessing(obj, isChunked, indirection);
                }
            }
        } catch (MARSHAL m) {
            // This minor code is the one startEnclosure throws when the class's custom data was
            // not sent; it is reported as an end-of-data OptionalDataException as
            // ObjectInputStream.readObject would report it.
            if (m.minor == 1330446344) {
                // No custom data was sent; report it as an OptionalDataException
                currentEnclose = saved;
                OptionalDataException e = getOptionalDataException(true);
                e.initCause(m);
                throw e;
            }
            throw m;
        }
        // Restored so that reading a nested object leaves the caller's enclosure state as it was.
        currentEnclose = saved;
        return obj;
    }

    /**
     * Returns either the finished object or PENDING_READ, in which case work remains on
     * pendingReadStack. A null receiver means the class is not available locally: sequences are
     * skipped element by element and other values are skipped using the sender's description,
     * yielding no object.
     */
    private Object simpleReadObjectInternal(Class receiver, String id)
        throws ClassNotFoundException, IOException
    {
        ObjectStreamClass cl;
        Object obj = null;

        if (receiver == null) {
            // Class unknown locally
            RepositoryId objectId = RepositoryId.cache.getId(id);
            if ( objectId.isSequence() ) {
                obj = readArray(receiver); 
            } else {
                obj = inputObjectFVD(null, id, null);
            }
        }
        else if ( receiver.isArray() ) {
            obj = readArray(receiver);
        }
        else {
            // The local class descriptor decides between the Externalizable protocol and
            // field-by-field Serializable reading.
            cl = ObjectStreamClass.lookup(receiver);
            if (cl.isExternalizable()) {
                obj = readExternalizable(cl, receiver);
            } else { // Serializable classes and non-serializable without externalizable
                obj = readSerializable(cl, id);
            }
        }
        return obj;
    }

    public final Object simpleReadObject(Class receiver, String id, int offset) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "simpleReadObject:306", receiver);
        }
        Object result = null;
        // currentOffset is the key addToCache uses in the portable path, so it must hold this
        // value's offset before the object is allocated.
        currentOffset = offset;

        // Only the outermost call runs the validation callbacks, so they fire once after the whole
        // object graph is read.
        boolean isOuter = false;
        if (!inUse) {
            isOuter = true;
            inUse = true;
        }

        try {
            // Handle recursion breaking, similar to stack overflow
            if (!pendingReadStack.isEmpty()) {
                pendingReadStack.addRecursionBreak();
            }
            Object obj = simpleReadObjectInternal(receiver, id);
            obj = simpleReadObjectLoop(obj);
            // readResolveClassDesc is left by the last descriptor that finished reading; its
            // readResolve result replaces the object handed back to the caller.
            if ( readResolveClassDesc != null ) {
                result = readResolveClassDesc.readResolve(obj);
            } else {
                result = obj;
            }
            if (isOuter) {
                doValidation();
            }
        } catch (ClassNotFoundException cnf) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleReadObject:338", cnf);
            throw new MARSHAL(cnf.getMessage(), 1229125808, CompletionStatus.COMPLETED_NO);
        } catch (IOException io) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleReadObject:346", io);
            throw new MARSHAL(io.getMessage(), 1229125809, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "simpleReadObject:356", (result == null) ? null : result.getClass());
        }
        return result;
    }

    /**
     * Drives reading iteratively. Example: reading A whose field at index 2 is a B value:
     * inputClassFields pushes RESUME_FIELDS(A, 2) and returns PENDING_READ; the loop reads B, pops
     * the entry, continueSimpleReadObject stores B in A's field and resumes at index 3, returning
     * A; the next pop finds an empty stack or a break, and A is returned.
     */
    private Object simpleReadObjectLoop(Object obj)
        throws ClassNotFoundException, IOException
    {
        Object result = obj;

        // Loop and continue reading values from the stream, popping the
        // pending reads off the stack until it is empty
        for(;;) {
            if (result == CDRInputStream.PENDING_READ) {
                // There is a pending read on the cdr stream.
                // Process the read and push onto the pending read stack
                String id = cdrStream.getRepositoryIDString();
                Class receiver = cdrStream.getValueClass();
                result = simpleReadObjectInternal(receiver, id);
                // the result from simpleReadObject will either be
                // PENDING_READ or a non-null object
            } else {
                // The result type is the instance object (not PENDING_READ)
                // Get the next pending read from the pending read stack
                // if there are no more pending reads then return the result
                PendingRead pr = pendingReadStack.getNextPendingRead();
                // Popping a recursion break consumes it, so the enclosing loop later sees only its
                // own entries.
                if ( (pr == null) || pr.isRecursionBreak() ) {
                    return result;
                }
                // There is a pending read on the stack
                // Continue reading and reset the result
                result = continueSimpleReadObject(result, pr);
            }
        }
    }

    /** Continues reading object data from the stream.
     * This method is called when a pending read was put on the pendingReadStack.
     * The pendingRead may describe:
     *   a similar object up the class hierarchy.
     *   data to be read from the stream prior to invoking the readResolve method.
     *   completing a field by setting the value of the completed read.
     * When a pending read is put on the stack it is initialized with any
     * data needed.  When the pending read is retrieved from the stack
     * the (currently completed) pending read is passed in as a parameter.
     *
     * The result parameter is the result of what was read from the stream.
     * The pending read describes what type of action needs to be taken
     *  with the result (or using the result).
     */
    private final Object continueSimpleReadObject(Object result, PendingRead pr)
        throws IOException, ClassNotFoundException
    {
        // The popped entry is copied into locals first because the next push reuses the same
        // PendingRead object.
        Object obj = pr.obj;
        ObjectStreamClass cl = pr.classDesc;
        FullValueDescription fvd = pr.fvd;
        // A SUBCLASS entry means the superclass data is complete and the next class down the
        // hierarchy is read into the same object.
        if (pr.isSubclass()) {
            // The last class read was a subclass of the current
            if (fvd == null) {
                return inputObjectUsingClassDesc(obj, cl);
            } else {
                return inputObjectUsingFVD(obj, fvd, cl);
            }
        } else if (pr.isBeginFields()) {
            // There was no custom marshalled data
            if (fvd == null) {
                return inputClassFields(obj, cl, 0);
            } else {
                return inputClassFields(obj, cl, fvd, 0);
            }
        } else {
            // Complete a read of a field or array element.
            // The result of the pending read needs to be processed:
            // set a field to that value.
            result = doPostReadProcessing(result,
                                          pr.isChunked,
                                          pr.offset);
            int index = pr.index;
            if (pr.isResumeFields()) {
                // The field is known locally
                inputObjectField(obj, result, cl.getFieldsNoCopy()[index]);
                if (fvd == null) {
                    // Skip to next element
                    ++index;
                    return inputClassFields(obj, cl, index);
                } else {
                    // Skip to next element
                    short fvdIndex = pr.fvdIndex;
                    ++fvdIndex;
                    return inputClassFields(obj, cl, fvd, fvdIndex);
                }
            }
            else if (pr.isResumeArray()) {
                Object[] array = (Object[])obj;
                index = pr.arrayIndex;
                // A null array means an unknown array was being skipped; arrayIndex held the count
                // left when the element started, so one element fewer remains. Example: pushed
                // with 3 remaining, the loop continues with 2.
                if (array == null) {
                    // Skipping an unknown array: index counts the remaining elements
                    return inputArray(null, null, index - 1);
                }
                // arrayIndex is kept as an int while index is cast to short, so an element such as
                // 40000 resumes at the right slot instead of a wrapped negative value.
                array[index] = result;
                //Skip to next element
                ++index;
                return inputArray(array, cl, index);
            }
            else {
                // RECURSION_BREAK entries never reach here because simpleReadObjectLoop returns
                // when it pops one.
                throw new MARSHAL("Unknown PendingRead type",
                                  1229125826, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Runs each registered callback in order of decreasing priority and stops at the first
     * failure. Any element can serve as the comparator because compare uses only its two
     * arguments; Collections.sort is stable, so equal priorities keep registration order.
     */
    private void doValidation()
        throws InvalidObjectException {
        ObjectValidation obv = null;
        if ((callbacks != null) && (callbacks.size() > 0)) {
            // Objects are validated in order of decreasing priority.
            // Any element of the list can serve as the comparator.
            Comparator comparator = (Comparator)callbacks.firstElement();
            // Sort the callbacks Vector by priority
            Collections.sort(callbacks, comparator);
            // Validate the objects by iterating over the sorted callbacks.
            Vector vec = callbacks;
            Enumeration e = vec.elements();
            while (e.hasMoreElements()) {
                obv = (ObjectValidation)e.nextElement();
                try {
                    obv.obj.validateObject();
                } catch (InvalidObjectException ioe) {
                    throw ioe;
                } catch ( Throwable th ) {
                    // Throwables other than InvalidObjectException are wrapped in one with the
                    // original as cause, matching this method's throws clause.
                    InvalidObjectException ioe1 = new InvalidObjectException(th.toString());
                    ioe1.initCause(th);
                    throw ioe1;
                }
            }
        }
    }

    protected final Object readObjectOverride()
        throws OptionalDataException, ClassNotFoundException, IOException
    {
        // Routes the ObjectInputStream readObject entry to readObjectDelegate, which handles both
        // the portable and the CDR path.
        return readObjectDelegate();
    }


    public final void defaultReadObject()
        throws IOException, ClassNotFoundException, NotActiveException
    {
        // Valid only while a class's readObject runs, because inputObjectUsingClassDesc and
        // inputObjectUsingFVD set currentObject and currentClassDesc just before invoking it.
        if ((currentObject == null) || (currentClassDesc == null)) {
            throw new NotActiveException("defaultReadObject");
        }

        int saved = currentEnclose;
        // Default field data is read without start_value/end_value bracketing; the saved state is
        // restored so later custom reads in the same readObject still open the enclosure.
        currentEnclose = ENCLOSE_NONE;
        if (cdrStream == null) {
            // default read local class fields
            if (currentFVD == null) {
                inputClassFields(currentObject, currentClassDesc, 0);
            } else {
                inputClassFields(currentObject, currentClassDesc, currentFVD, 0);
            }
        } else {
            // CDR may have pending reads - use the pending read stack
            // Handle recursion breaking, similar to stack overflow
            if (!pendingReadStack.isEmpty()) {
                // On the CDR path field reads can stop at a nested value, so a BEGIN_FIELDS entry
                // is pushed behind a break and run to completion by the loop.
                pendingReadStack.addRecursionBreak();
            }
            if (currentFVD == null) {
                pendingReadStack.addBeginFields(currentObject, currentClassDesc, null);
            } else {
                pendingReadStack.addBeginFields(currentObject, currentClassDesc, currentFVD);
            }
            // currentObject is not PENDING_READ, so the loop pops BEGIN_FIELDS at once and
            // continueSimpleReadObject starts inputClassFields at index 0.
            simpleReadObjectLoop(currentObject);
        }
        currentEnclose = saved;
    }

    // Returns the number of bytes that can be read without blocking
    public final int available()
        throws IOException
    {
        // Always reports zero; callers cannot learn from it how much data is buffered.
        return 0;
    }

    /**
     * Does nothing; the ORB stream reference is dropped only by clearStream.
     */
    public final void close()
        throws IOException
    {
    }

    public final int read()
        throws IOException
    {
        try {
            // The first primitive read of custom data opens the format-2 enclosure; with
            // ENCLOSE_EMPTY it throws the minor code handled below.
            startEnclosure();
            // Avoid issues with sign extension
            return orbStream.read_octet() << 0 & 0xFF;
        } catch (MARSHAL ex) {
            // Missing custom data is reported as -1, the InputStream end-of-data value.
            if (ex.minor == 1330446344) {
                return -1;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "read:548", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    /**
     * Returns len whenever the bulk read succeeds, since read_octet_array either fills all len
     * bytes or throws; a len of zero returns 0.
     */
    public final int read(byte[] buf, int off, int len)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.read_octet_array(buf, off, len);
            return len;
        } catch (MARSHAL ex) {
            if (ex.minor == 1330446344) {
                return -1;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "read:569", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final boolean readBoolean()
        throws IOException
    {
        // Each DataInput method follows this pattern: open the enclosure, read one CDR primitive,
        // turn the missing-custom-data MARSHAL into EOFException with the cause kept, and turn an
        // Error into IOException.
        try {
            startEnclosure();
            return orbStream.read_boolean();
        } catch (MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readBoolean:592", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final byte readByte()
        throws IOException
    {
        try {
            startEnclosure();
            return orbStream.read_octet();
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readByte:614", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final char readChar()
        throws IOException
    {
        try {
            startEnclosure();
            // Java chars travel as IDL wchar, as readPrimGetField and inputPrimitiveField also
            // read them.
            return orbStream.read_wchar();
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readChar:636", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final double readDouble()
        throws IOException
    {
        try {
            startEnclosure();
            return orbStream.read_double();
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readDouble:658", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final float readFloat()
        throws IOException
    {
        try {
            startEnclosure();
            return orbStream.read_float();
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readFloat:680", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final void readFully(byte[] buf)
        throws IOException
    {
        // A null buf fails on buf.length before any stream access.
        readFully(buf, 0, buf.length);
    }

    public final void readFully(byte[] buf, int off, int len)
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.read_octet_array(buf, off, len);
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readFully:710", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final int readInt()
        throws IOException
    {
        try {
            startEnclosure();
            // An IDL long is 32 bits, the size of a Java int.
            return orbStream.read_long();
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readInt:732", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    /** @deprecated */
    public final String readLine()
        throws IOException
    {
        // Unsupported: the stream carries no line-oriented text.
        throw new IOException("Method readLine not supported");
    }

    public final long readLong()
        throws IOException
    {
        try {
            startEnclosure();
            // An IDL long long is 64 bits, the size of a Java long.
            return orbStream.read_longlong();
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readLong:759", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final short readShort()
        throws IOException
    {
        try {
            startEnclosure();
            return orbStream.read_short();
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readShort:781", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    /**
     * Has nothing to read; no header precedes the values in this stream.
     */
    protected final void readStreamHeader()
        throws IOException, StreamCorruptedException
    {
    }

    // Avoid issues with sign extension
    public final int readUnsignedByte()
        throws IOException
    {
        try {
            startEnclosure();
            // Avoid issues with sign extension
            return orbStream.read_octet() << 0 & 0xFF;
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readUnsignedByte:809", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    // Avoid issues with sign extension
    public final int readUnsignedShort()
        throws IOException
    {
        try {
            startEnclosure();
            // Avoid issues with sign extension
            return orbStream.read_ushort() << 0 & 0xFFFF;
        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readUnsignedShort:831", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final String readUTF()
        throws IOException
    {
        try {
            startEnclosure();

            // The partner version picks narrow or wide strings: majors 0x000B, 0x000C and 0x000D
            // read narrow; major 0x1301 reads narrow only below minor 0x0004; any other major
            // reads wide.
            if (orbStream instanceof PartnerVersion) {
                short majorId = ((PartnerVersion) orbStream).getPartnerMajor();
                short minorId = ((PartnerVersion) orbStream).getPartnerMinor();

                switch (majorId) {
                case 0x000B:
                    return orbStream.read_string();
                case 0x000C:
                    return orbStream.read_string();
                case 0x000D:
                    return orbStream.read_string();

                case 0x1301:
                    if (minorId < 0x0004) {
                        return orbStream.read_string();
                    } else {
                        return orbStream.read_wstring();
                    }

                default:
                    return orbStream.read_wstring();
                }
            } else {
                // Streams that carry no partner version are always read as wide strings.
                return orbStream.read_wstring();        // Normal case.
            }

        } catch(MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "readUTF:874", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    public final void registerValidation(ObjectInputValidation obj, int prio)
        throws NotActiveException, InvalidObjectException {
        // Registration is allowed only while a class's readObject runs; callbacks are run by
        // doValidation after the outermost simpleReadObject finishes.
        if ((currentObject == null) || (currentClassDesc == null)) {
            throw new NotActiveException("registerValidation");
        }

        if (obj == null) {
            throw new InvalidObjectException("object is null");
        }

        // Created on first use; clearStream empties it rather than dropping it, and duplicate
        // registrations are kept and each one runs.
        if (callbacks == null) {
            callbacks = new Vector();
        }
        ObjectValidation obv = new ObjectValidation(obj, prio);
        callbacks.add(obv);
    }

    protected final Class resolveClass(ObjectStreamClass v)
        throws IOException, ClassNotFoundException
    {
        // Unsupported: classes are resolved from the receiver class and repository id passed to
        // simpleReadObject instead.
        throw new IOException("Method resolveClass not supported");
    }

    protected final Object resolveObject(Object obj)
        throws IOException
    {
        // Unsupported: objects are returned as read, with only readResolve able to replace them.
        throw new IOException("Method resolveObject not supported");
    }

    public final int skipBytes(int len)
        throws IOException
    {
        try {
            startEnclosure();
            // Unfortunately, ORB streams don't have an explicit skip method
            byte[] buf = new byte[len];
            orbStream.read_octet_array(buf, 0, len);
            return len;
        } catch (MARSHAL ex) {
            if (ex.minor == 1330446344) {
                EOFException eof = new EOFException();
                eof.initCause(ex);
                throw eof;
            } else {
                throw ex;
            }
        } catch (Error err) {
            // Translate the error to an IOException
            ORBRas.orbTrcLogger.trace(4104L, this, "skipBytes:924", err.toString(), err);
            throw new java.io.IOException(err.getMessage());
        }
    }

    /**
     * Externalizable instances are created with their no-arg constructor and cached before
     * readExternal runs, so references back to this object inside its own data resolve to it.
     */
    private Object readExternalizable(ObjectStreamClass cl, Class receiver)
            throws IOException, ClassNotFoundException {
        Object obj = null;
        try {
            obj = allocateNewExternalizableObject(receiver);
        } catch (NoSuchMethodError e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readExternalizable:943", e.toString(), e);
            // A NoSuchMethodError from instantiation is reported as InvalidClassException naming
            // the receiver class.
            throw new InvalidClassException(receiver.getName(), "NoSuchMethodError accessing no-arg constructor");
        }
        addToCache(obj);
        // One byte precedes the external data and is consumed here; readExternal then reads
        // directly, with no start_value call.
        readByte(); // Skip the readObject marker
        // Note: No need for custom data start_value calls with Externalizable
        ((Externalizable)obj).readExternal(this);
        // Set after readExternal so doPostReadProcessing or simpleReadObject applies this class's
        // readResolve to the result.
        readResolveClassDesc = cl;
        return obj;
    }

    /**
     * Allocates through the reflective serializable constructor, caches the instance so cyclic
     * references resolve, then chooses between the sender's description and the local class
     * descriptor.
     */
    private Object readSerializable(ObjectStreamClass cl, String id)
            throws IOException, ClassNotFoundException {
        Object obj = null;
        Class c = cl.forClass();
        try {
            obj = allocateNewSerializableObject(c);
        } catch  (NoSuchMethodError e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "readSerializable:974", e.toString(), e);
            throw new InvalidClassException(c.getName(), "NoSuchMethodError accessing no-arg constructor");
        }
        addToCache(obj);
        // sameId is true when the local class's repository id equals the id sent on the wire.
        if (useFullValueDescription(c, RepositoryId.createForAnyType(c).equals(id), id)) {
            obj = inputObjectFVD(obj, id, cl);
        } else {
            obj = inputObjectClassDesc(obj, cl);
        }

        return obj;
    }


    /**
     * Reads the element count and returns a primitive array, a filled object array, null after
     * skipping, or PENDING_READ with a RESUME_ARRAY entry pushed.
     */
    private Object readArray(Class cl) throws InvalidClassException {
        Object obj = null;
        // All arrays are preceeded by the length
        int length = orbStream.read_ulong();
        // read_ulong is unsigned on the wire, so counts above Integer.MAX_VALUE arrive negative;
        // the message prints the unsigned value, for example 0xFFFFFFFF as 4294967295.
        if (length < 0) {
            throw new MARSHAL("Invalid array length " + (length & 0xFFFFFFFFL),
                              1229125771, CompletionStatus.COMPLETED_NO);
        }
        // With no local class, the count becomes the number of elements left to skip.
        if (cl == null) {
            // Class unknown locally - skip the elements
            return inputArray(null, null, length);
        }
        Class component = cl.getComponentType();
        // Primitive arrays are read in one bulk call and cannot pause; clearing
        // readResolveClassDesc stops an earlier class's readResolve from being applied to the
        // array.
        if (component.isPrimitive()) {
            obj = readPrimArray(component, length);
            addToCache(obj);
            readResolveClassDesc = null;
        } else {
            // The array is cached before any element is read so elements that refer back to it
            // resolve.
            obj = Array.newInstance(component, length);
            addToCache(obj);
            obj = inputArray((Object[])obj, ObjectStreamClass.lookup(component), 0);
        }
        return obj;
    }

    /**
     * start is the first element index to read, or, for a null array, the number of elements still
     * to skip; the component descriptor's category selects the element reader.
     */
    private Object inputArray(Object[] obj, ObjectStreamClass cl, int start)
            throws InvalidClassException {
        if (obj == null) {
            return skipArray(start);
        }
        if (cl.isValueType()) {
            return readValueArray(obj, cl, start);
        } else if (cl.isAny()) {
            return readObjectArray(obj, cl, start);
        } else if (cl.isRemoteInterface()) {
            return readRemoteInterfaceArray(obj, cl, start);
        } else if (cl.isAbstractInterface()) {
            return readAbstractInterfaceArray(obj, cl, start);
        } else {
            throw new MARSHAL(
                    "Unknown array type " + cl.forClass().getName(),
                    1229125771, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * The portable path keys objects by currentOffset, which must already hold this value's
     * offset; the CDR path leaves caching to the stream.
     */
    private void addToCache(Object ref) {
        if (cdrStream == null) {
            if (marshalledObjectTable == null) {
                marshalledObjectTable  = new Hashtable();
            }
            Integer offset = new Integer(currentOffset);
            marshalledObjectTable.put(offset, ref);
        } else {
            cdrStream.addToValueCache(ref);
        }
    }

    /**
     * Counts down so that the remaining count can be saved in a RESUME_ARRAY entry with a null
     * array when an element is pending; continueSimpleReadObject resumes with one fewer.
     */
    private Object skipArray(int start) {
        Object obj = null;
        for (int i = start; i > 0; i--) {
            if (cdrStream == null) {
                try {
                    obj = orbStream.read_value((Class)null);
                } catch (IndirectionException e) {
                    // unable to access the value in the marshalledObjects map
                }
            } else {
                obj = cdrStream.fast_read_value((Class)null);
                if (obj == CDRInputStream.PENDING_READ) {
                    boolean isChunked = cdrStream.getPrevIsChunked();
                    pendingReadStack.addResumeArray(null, null, i, isChunked, -1);
                    return obj;
                }
            }
        }
        readResolveClassDesc = null;
        return null;
    }

    /**
     * On PENDING_READ the element position is saved, so the loop stores the nested value in that
     * slot and resumes at the next index.
     */
    private Object readValueArray(Object[] obj, ObjectStreamClass cl, int start)
            throws InvalidClassException {
        Class component = cl.forClass();
        Object ref = null;

        for (int i = start; i < obj.length; i++) {
            ref = readValueType(component);
            if (ref == CDRInputStream.PENDING_READ) {
                boolean isChunked = cdrStream.getPrevIsChunked();
                currentOffset = cdrStream.getValueIndirection();
                int indirection = currentOffset;
                pendingReadStack.addResumeArray(obj, cl, i, isChunked, indirection);
                return ref;
            }
            obj[i] = ref;
        }
        readResolveClassDesc = null;
        return obj;
    }

    /**
     * Elements are read as IDL any; a pending element is handled as in readValueArray.
     */
    private Object readObjectArray(Object[] obj, ObjectStreamClass cl, int start) {
        Object ref = null;
        for (int i = start; i < obj.length; i++) {
            ref = readAny();
            if (ref == CDRInputStream.PENDING_READ) {
                boolean isChunked = cdrStream.getPrevIsChunked();
                currentOffset = cdrStream.getValueIndirection();
                int indirection = currentOffset;
                pendingReadStack.addResumeArray(obj, cl, i, isChunked, indirection);
                return ref;
            }
            obj[i] = ref;
        }
        readResolveClassDesc = null;
        return obj;
    }

    /**
     * Elements are read as abstract interfaces and narrowed to the component type; a pending
     * element is handled as in readValueArray.
     */
    private Object readAbstractInterfaceArray(Object[] obj,
            ObjectStreamClass cl, int start) {
        Object ref = null;
        Class component = cl.forClass();
        for (int i = start; i < obj.length; i++) {
            ref = readAbstractInterface(component);
            if (ref == CDRInputStream.PENDING_READ) {
                boolean isChunked = cdrStream.getPrevIsChunked();
                currentOffset = cdrStream.getValueIndirection();
                int indirection = currentOffset;
                pendingReadStack.addResumeArray(obj, cl, i, isChunked, indirection);
                return ref;
             }
            obj[i] = ref;
        }
        readResolveClassDesc = null;
        return obj;
    }

    /**
     * Each element is an object reference read straight from the stream; this reader pushes no
     * pending entries.
     */
    private Object readRemoteInterfaceArray(Object[] obj,
            ObjectStreamClass cl, int start) {
        Class component = cl.forClass(); 
        for (int i = start; i < obj.length; i++) { 
            obj[i] = readRemoteInterface(component); 
        } 
        readResolveClassDesc = null; 
        return obj;
    }

    /**
     * Each component type maps to the CDR bulk read of the same size: int to IDL long, long to
     * long long, byte to octet.
     */
    private Object readPrimArray(Class component, int length) {
        Object obj = null;

        if (component == int.class) {
                obj = new int[length];
                orbStream.read_long_array((int[])obj, 0, length);
            } else if (component == byte.class) {
                obj = new byte[length];
                orbStream.read_octet_array((byte[])obj, 0, length);
            } else if (component == boolean.class) {
                obj = new boolean[length];
                orbStream.read_boolean_array((boolean[])obj, 0, length);
            } else if (component == long.class) {
                obj = new long[length];
                orbStream.read_longlong_array((long[])obj, 0, length);
            } else if (component == float.class) {
                obj = new float[length];
                orbStream.read_float_array((float[])obj, 0, length);
            } else if (component == double.class) {
                obj = new double[length];
                orbStream.read_double_array((double[])obj, 0, length);
            } else if (component == short.class) {
                obj = new short[length];
                orbStream.read_short_array((short[])obj, 0, length);
            } else if (component == char.class) {
                char[] value;
                boolean readUTF=false;
                if (orbStream instanceof PartnerVersion) {
                    // Back-level partners send chars as narrow chars
                    short majorId = ((PartnerVersion) orbStream).getPartnerMajor();
                    short minorId = ((PartnerVersion) orbStream).getPartnerMinor();
                    // Older partners send chars as narrow chars. Example: major 0x000D minor 2
                    // reads narrow, minor 3 reads wide; a major of 0 never selects narrow.
                    readUTF = (majorId != 0 && majorId <= 0x000C) ||
                        (majorId == 0x000D && minorId < 0x0003) ||
                        (majorId == 0x1301 && minorId < 0x0002);
                }

                value = new char[length];
                if (readUTF) {
                    orbStream.read_char_array(value, 0, length);
                } else {
                    orbStream.read_wchar_array(value, 0, length);
                }
                obj = value;
            } else {
                throw new Error("Invalid primitive type: " + component.getName());
            }
        return obj;
    }

    /** Determine whether to use a full value description or not
     */
    private boolean useFullValueDescription(Class clz, boolean sameId,
            String id) throws IOException {
        // The test flag overrides every other check.
        if (useFVDOnly)
            return true;

        boolean oldSUID = false;

        if (cdrStream != null) {
                oldSUID = cdrStream.getOldSUID();
        }
        // Matching ids without the stream's old-SUID flag mean the local descriptor describes the
        // sent data; otherwise the decision goes to RepositoryId.
        if (sameId && !oldSUID) {
                return false;
        }
        if (RepositoryId
                .useFullValueDescription(clz, id, oldSUID)) {
            return true;
        }
        return false;
    }

    /**
     * Walks up to the topmost serializable superclass, pushing a SUBCLASS entry for each class
     * below it, so superclass data is read first. Example: C extends B extends A with A
     * serializable: entries C then B are pushed, A is read, then B and C are popped in that order.
     */
    private Object inputObjectClassDesc(Object obj, ObjectStreamClass cl)
        throws IOException, ClassNotFoundException
    {
        ObjectStreamClass readerClAbove = cl;
        cl = cl.getSuperclass();
        while ((cl != null) && cl.isSerializable()) {
            pendingReadStack.addSubclass(obj, readerClAbove, null);
            readerClAbove = cl;
            cl = cl.getSuperclass();
        }
        return inputObjectUsingClassDesc(obj, readerClAbove);
    }

    /**
     * This routine assumes that a matching class has been found from a class descriptor
     * If invokeObjectReader() is not successful, it is assumed that what we are reading
     * from the stream is the actual instance data declared in writeObject.
     */
    private Object inputObjectUsingClassDesc(Object obj, ObjectStreamClass cl)
        throws IOException, ClassNotFoundException 
    {
        currentEnclose = ENCLOSE_NONE;
        boolean isCustom = true;
        if (cl.hasWriteObject()) {
            setFormatVersion(readByte());
            isCustom = readBoolean();
            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START;
            }
        }

        // These must be set before invoking readObject, because defaultReadObject, readFields and
        // registerValidation rely on them.
        currentFVD = null;
        currentObject = obj;
        currentClassDesc = cl;
        if (invokeObjectReader(cl, obj, cl.hasWriteObject())) {
            // The class's readObject method read the data
            readResolveClassDesc = cl;
        } else if ((cdrStream != null) && (cdrStream.getPartnerMajor() >= 0x1400) && (!isCustom)) {
            // cdr stream, no custom marshalling
            readResolveClassDesc = cl;
        } else { // Stream sent instance data, not custom data.
            // When an enclosure is pending, field reading runs to completion here behind a break
            // so currentEnclose can be restored; otherwise inputClassFields may return
            // PENDING_READ, leaving its entry for the caller's loop.
            if (currentEnclose != ENCLOSE_NONE) {
                int saved = currentEnclose;
                // Use same logic as inputClassFields
                // Handle recursion breaking, similar to stack overflow
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                pendingReadStack.addBeginFields(obj, cl, null);
                simpleReadObjectLoop(obj);
                currentEnclose = saved;
            } else {
                obj = inputClassFields(obj, cl, 0);
            }
        }

        // endEnclosure still opens and closes the value when start_value was never called, so the
        // value boundaries are consumed even if readObject read nothing.
        if (currentEnclose != ENCLOSE_NONE) {
            endEnclosure();
        }
        return obj;
    }

    private Object inputObjectFVD(Object obj, String id, ObjectStreamClass cl)
        throws IOException, ClassNotFoundException
    {
        // Sender descriptions come from the sending context's meta call, so this path cannot run
        // without one.
        if (cbSender == null) {
            // IOException will be handled by caller
            // and translated to MARSHAL.
            throw new IOException("No sending context");
        }
        FullValueDescription fvd = cbSender.meta(id);
        // Each pass matches one sender description to a local descriptor, then moves to the
        // sender's base class; a base id that is empty or unknown to meta ends the walk and reads
        // that class first.
        while (true) {
            FullValueDescription readerFvdAbove = fvd;
            RepositoryId rid = RepositoryId.cache.getId(fvd.id);
            // Advance until the classdesc matches the fvd
            // That allows for missing intermediate classes locally
            ObjectStreamClass readerClAbove;
            // The search starts at the last matched descriptor and stops at a non-serializable
            // class; cl advances only on a match, so a sender class missing locally consumes no
            // local descriptor. Example: sender C→B→A and local C→A: B finds no match and its
            // members are skipped.
            for (readerClAbove = cl; readerClAbove != null; readerClAbove = readerClAbove.getSuperclass()) {
                if (!readerClAbove.isSerializable()) {
                    readerClAbove = null;
                    break;
                }
                if (readerClAbove.forClass().getName().equals(rid.getClassName())) {
                    cl = readerClAbove;  // readerClAbove is the classdesc that matches fvd
                    break;
                }
            }
            if (fvd.base_value == null || fvd.base_value.length() == 0
                    || (fvd = cbSender.meta(fvd.base_value)) == null) {
                return inputObjectUsingFVD(obj, readerFvdAbove, readerClAbove);
            }
            // Pushes the current class so it is read after its base class, as in
            // inputObjectClassDesc.
            pendingReadStack.addSubclass(obj, readerClAbove, readerFvdAbove);
        }
    }

    private Object inputObjectUsingFVD(Object obj, FullValueDescription fvd, ObjectStreamClass cl)
        throws IOException, ClassNotFoundException
    {
        // Without a local class, plain field data can be skipped from the member type codes, but
        // custom data can only be read by the class's own readObject.
        if (cl == null) {
            if (fvd.is_custom) {
                // Custom marshaled data with unmarshalable class
                // Local class is gone.
                throw new MARSHAL("Custom marshaling (4) Sender's class does not match local class",
                                  1229125769, CompletionStatus.COMPLETED_NO);
            } else {
                skipFields(fvd.members);
                return obj;
            }
        }

        currentEnclose = ENCLOSE_NONE;
        if (fvd.is_custom) {
            // The flag after the version byte is consumed but not used; fvd.is_custom decides
            // whether custom data was sent.
            setFormatVersion(readByte());
            readBoolean();
            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START;
            }
        }

        currentFVD = fvd;
        currentObject = obj;
        currentClassDesc = cl;
        // is_custom tells invokeObjectReader whether the sender wrote custom data for this class.
        if (invokeObjectReader(cl, obj, fvd.is_custom)) {
            // The class's readObject method read the data
            readResolveClassDesc = cl;
        } else {
            // Stream sent instance data, not custom data.
            if (currentEnclose != ENCLOSE_NONE) {
                int saved = currentEnclose;
                // Use same logic as inputClassFields
                // Handle recursion breaking, similar to stack overflow
                if (!pendingReadStack.isEmpty()) {
                    pendingReadStack.addRecursionBreak();
                }
                pendingReadStack.addBeginFields(obj, cl, fvd);
                simpleReadObjectLoop(obj);
                currentEnclose = saved;
            } else {
                obj = inputClassFields(obj, cl, fvd, 0);
            }
            // Traces the case where the remote class is custom marshaled but the local class has
            // no readObject.
            if (fvd.is_custom && ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "inputObjectUsingFVD:1440", 
                        "Local class for " + RepositoryId.cache.getId(fvd.id)
                            + " not custom marshal capable whereas remote class is.");
            }
        }

        if (currentEnclose != ENCLOSE_NONE) {
            endEnclosure();
        }
        return obj;
    }

    /**
     * Invokes the object reader
     */
    private boolean invokeObjectReader(ObjectStreamClass osc, Object obj,
                                       boolean custom)
        throws ClassNotFoundException, IOException
    {
        if (osc.readObjectMethod == null) {
            return false;
        }
        try {
            // With no custom data sent, ENCLOSE_EMPTY makes the first read inside readObject throw
            // the minor code that becomes EOFException, -1 or OptionalDataException.
            if (!custom) {
                // Prevent the code from trying to unmarshal custom data if
                // the object has custom data, but it didn't get sent to us.
                currentEnclose = ENCLOSE_EMPTY;
            }
            osc.readObjectMethod.invoke(obj, readObjectArglist);
            return true;
        } catch (InvocationTargetException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectReader:1477", e);
            // The exception thrown inside readObject is rethrown as its own type; any other
            // checked Throwable becomes an Error.
            Throwable ex = e.getTargetException();
            if (ex instanceof ClassNotFoundException) {
                throw (ClassNotFoundException)ex;
            } else if (ex instanceof IOException) {
                throw (IOException)ex;
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            } else if (ex instanceof Error) {
                throw (Error)ex;
            } else {
                throw new Error("internal error");
            }
        } catch (IllegalAccessException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectReader:1492", e);
        }
        return false;
    }

    /**
     * Prepares the instance for reuse; PendingRead slots stay allocated for reuse but lose their
     * object references.
     */
    protected void clearStream() {
        // Need to clear information about recursion here
        if (marshalledObjectTable != null) {
             marshalledObjectTable.clear();
        }
        if (callbacks != null) {
             callbacks.clear();
        }
        pendingReadStack.reset();
        wrapper.reset();
        cbSender = null;
        orbStream = null;
        cdrStream = null;
        currentObject = null;
        currentClassDesc = null;
        readResolveClassDesc = null;
        currentFVD = null;
        inUse = false;
        currentEnclose = ENCLOSE_NONE;
    }

    /**
     * Type codes are JVM field descriptor letters, and each value is boxed for the GetField table;
     * any other code throws InvalidClassException naming the class.
     */
    private Object readPrimGetField(ObjectStreamField osf)
        throws IOException
    {
        Object obj;
        switch (osf.getTypeCode())
        {
        case 'B':
            byte b = orbStream.read_octet();
            obj = new Byte(b);
            break;
        case 'C':
            char c = orbStream.read_wchar();
            obj = new Character(c);
            break;
        case 'D':
            double d = orbStream.read_double();
            obj = new Double(d);
            break;
        case 'F':
            float f = orbStream.read_float();
            obj = new Float(f);
            break;
        case 'I':
            int i = orbStream.read_long();
            obj = new Integer(i);
            break;
        case 'J':
            long l = orbStream.read_longlong();
            obj = new Long(l);
            break;
        case 'S':
            short s = orbStream.read_short();
            obj = new Short(s);
            break;
        case 'Z':
            boolean z = orbStream.read_boolean();
            obj = new Boolean(z);
            break;
        default:
            throw new InvalidClassException(osf.getObjectStreamClass().getName());
        }
        return obj;
    }

    // Reads the fields into a table by name - used for user implemented readObject
    private Hashtable readClassFields(ObjectStreamField[] fieldArray)
            throws IOException, ClassNotFoundException
    {
        Hashtable table = new Hashtable();
        Object obj = null;
        for (int i = 0; i < fieldArray.length; i++) {
            ObjectStreamField field = fieldArray[i];
            if (field.isPrimitive()) {
               obj = readPrimGetField(field);
            } else {
               obj = readObjectField(field.getObjectStreamClass());
                if (obj == CDRInputStream.PENDING_READ) {
                    boolean isChunked = cdrStream.getPrevIsChunked();
                    currentOffset = cdrStream.getValueIndirection();
                    int indirection = currentOffset;
                    // Break the recursion before reading the nested value
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }
                    obj = simpleReadObjectLoop(obj);
                    obj = doPostReadProcessing(obj, isChunked, indirection);
                }
            }
            table.put(field.getName(), obj);
        }
        return table;
    }

    // Reads the fields into a table by name - used for user implemented readObject
    private Hashtable readClassFields(ValueMember[] members)
            throws IOException, ClassNotFoundException
    {
        Hashtable table = new Hashtable();
        Object obj = null;
        ObjectStreamClass cl = currentClassDesc;
        for (int i = 0; i < members.length; i++) {
            ValueMember member = members[i];
            ObjectStreamField field = cl.getField(member);
            if (field == null) {
                // Extra field in the stream the local class doesn't have
                skipField(member);
                continue;
            }
            if (field.isPrimitive()) {
               obj = readPrimGetField(field);
            } else {
               wrapper.setValueMember(member);
               obj = readObjectField(wrapper);
                if (obj == CDRInputStream.PENDING_READ) {
                    boolean isChunked = cdrStream.getPrevIsChunked();
                    currentOffset = cdrStream.getValueIndirection();
                    int indirection = currentOffset;
                    // Break the recursion before reading the nested value
                    if (!pendingReadStack.isEmpty()) {
                        pendingReadStack.addRecursionBreak();
                    }
                    obj = simpleReadObjectLoop(obj);
                    obj = doPostReadProcessing(obj, isChunked, indirection);
                }
            }
            table.put(field.getName(), obj);
        }
        return table;
    }

    /**
     * Reads local fields from index onward. Example: on a pending value at field 2,
     * RESUME_FIELDS(obj, cl, 2) is pushed and PENDING_READ returned; after the value is read,
     * continueSimpleReadObject assigns field 2 and calls again with index 3.
     */
    private Object inputClassFields(Object obj, ObjectStreamClass cl, int index)
            throws InvalidClassException,
                   StreamCorruptedException,
                   ClassNotFoundException,
                   IOException {
        // Index specifies starting point - this is an array index to fields.  
        // 0 is the first field.  If there is a pending read
        // for an object, the field index is saved so reading can resume there.
        ObjectStreamField[] fields = cl.getFieldsNoCopy();
        Object ref = null;
        for (int i = index; i < fields.length; i++) {
            ObjectStreamField field =  fields[i];
            if (field.isPrimitive()) {
                inputPrimitiveField(obj, field);
            } else {
                ref = readObjectField(field.getObjectStreamClass());
                if (ref == CDRInputStream.PENDING_READ) {
                    boolean isChunked = cdrStream.getPrevIsChunked();
                    currentOffset = cdrStream.getValueIndirection();
                    int indirection = currentOffset;
                    pendingReadStack.addResumeFields(obj, cl, i, isChunked, indirection);
                    return ref;
                } else {
                    inputObjectField(obj, ref, field);
                }
            }
        }
        // Set only once every field is read, so a paused read does not yet apply readResolve.
        readResolveClassDesc = cl;
        return obj;
    }

    /**
     * A null value leaves the field at its default, as does a field with no reflective accessor; a
     * failed assignment becomes InvalidClassException with the cause attached.
     */
    private void inputObjectField(Object obj, Object val, ObjectStreamField field) throws InvalidClassException {
        ReflectField rf = field.getReflectField();
        if ((obj == null) || (rf == null) || (val == null)) {
            return;
        }
        try {
            rf.set(obj, val);
        } catch(Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "inputObjectField:1708", e);
            InvalidClassException icle =
                    new InvalidClassException(val.getClass().getName(),
                        "Assigning instance to field " + field.getField().getName()
                            + " of type " + field.getType().getName());
            icle.initCause(e);
            throw icle;
        }
    }

    /**
     * index is a position in the sender's member list; a pending value saves both the local field
     * offset and this position so either list can be used on resumption.
     */
    private Object inputClassFields(Object obj, ObjectStreamClass cl, FullValueDescription fvd, int index)
            throws InvalidClassException,
                   StreamCorruptedException,
                   ClassNotFoundException,
                   IOException {
        // Index specifies starting point - this is an index into the
        // members of the fvd.  0 is the first member.
        ValueMember[] fields = fvd.members;
        Object ref = null;
        for (int i = index; i < fields.length; i++) {
            ValueMember vm =  fields[i];
            // Matches the sender's member to a local field, or returns null for a field the local
            // class lacks.
            ObjectStreamField field = cl.getField(vm); // expensive call
            if (field == null) {
                // Extra field in the stream the local class doesn't have
                skipField(vm);
                continue;
            }
            if (field.isPrimitive()) {
                inputPrimitiveField(obj, field);
            } else {
                wrapper.setValueMember(vm);
                ref = readObjectField(wrapper);
                if (ref == CDRInputStream.PENDING_READ) {
                    boolean isChunked = cdrStream.getPrevIsChunked();
                    int offset = getFieldOffset(cl, field);
                    currentOffset = cdrStream.getValueIndirection();
                    int indirection = currentOffset;
                    pendingReadStack.addResumeFields(obj,
                                                     cl, offset,
                                                     fvd, i,
                                                     isChunked, indirection);
                    return ref;
                } else {
                    inputObjectField(obj, ref, field);
                }
            }
        }
        readResolveClassDesc = cl;
        return obj;
    }

    /**
     * Compares by identity with the entries of getFieldsNoCopy; returns -1 when the field is not
     * found.
     */
    private int getFieldOffset(ObjectStreamClass cl, ObjectStreamField field) {
        // NOTE: we assume the field is defined in the class
        ObjectStreamField[] fields = cl.getFieldsNoCopy();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == field) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Common operations performed after reading a value, but before
     * application code is given a reference to the object.
     */
    private Object doPostReadProcessing(Object result,
                                        boolean isChunked,
                                        int offset)
    {
        // Non application level cleanup and processing
        cdrStream.post_fast_read_value(isChunked);

        // A readResolve replacement is cached under the original offset so that later indirections
        // to this value yield the replacement.
        if (readResolveClassDesc != null) {
            Object obj = result;
            result = readResolveClassDesc.readResolve(result);
            if (result != obj) {
                // Cache the replacement object under the original offset
                // so all references resolve to the readResolve result.
                cdrStream.addToValueCache(offset, result);
            }
        }
        return result;
    }

    /** Handles an extra field by skipping over it */
    private void skipFields(ValueMember[] members)
            throws InvalidClassException,
                   StreamCorruptedException,
                   ClassNotFoundException,
                   IOException {
        // Skips members in wire order, since their sizes come only from their type codes.
        for (int i = 0; i < members.length; i++) {
            skipField(members[i]);
        }
    }
    /**
     * Non-primitive members are read through readObjectField and discarded.
     */
    private void skipField(ValueMember vm) {
        wrapper.setValueMember(vm);
        if (wrapper.isPrimitive()) {
            skipPrimField(vm);
        } else {
            readObjectField(wrapper);
        }
    }
    /**
     * Consumes exactly one primitive of the member's kind; char is read as wchar, as
     * inputPrimitiveField reads it, and other kinds read nothing.
     */
    private void skipPrimField(ValueMember vm) {
        TCKind kind = vm.type.kind();
        switch (kind.value()) {
        case TCKind._tk_boolean:
            orbStream.read_boolean();
            break;
        case TCKind._tk_char:
            orbStream.read_wchar();
            break;
        case TCKind._tk_wchar:
            orbStream.read_wchar();
            break;
        case TCKind._tk_octet:
            orbStream.read_octet();
            break;
        case TCKind._tk_short:
            orbStream.read_short();
            break;
        case TCKind._tk_long:
            orbStream.read_long();
            break;
        case TCKind._tk_longlong:
            orbStream.read_longlong();
            break;
        case TCKind._tk_float:
            orbStream.read_float();
            break;
        case TCKind._tk_double:
            orbStream.read_double();
            break;
        default:
        }
    }

    /**
     * Reads one primitive and stores it through the reflective field; the type code selects both
     * the CDR read and the setter.
     */
    private void inputPrimitiveField(Object o, ObjectStreamField field) throws InvalidClassException {
        ReflectField rf = field.getReflectField();
        if (rf == null) {
            return;
        }
        try {
            switch (field.getTypeCode()) {
            case 'B':
                rf.setByte(o, orbStream.read_octet());
                break;
            case 'C':
                rf.setChar(o, orbStream.read_wchar());
                break;
            case 'D':
                rf.setDouble(o, orbStream.read_double());
                break;
            case 'F':
                rf.setFloat(o, orbStream.read_float());
                break;
            case 'I':
                rf.setInt(o, orbStream.read_long());
                break;
            case 'J':
                rf.setLong(o, orbStream.read_longlong());
                break;
            case 'S':
                rf.setShort(o, orbStream.read_short());
                break;
            case 'Z':
                rf.setBoolean(o, orbStream.read_boolean());
                break;
            default:
                // Thrown here so the catch below reports it as InvalidClassException.
                throw new IllegalArgumentException("field is not a primitive");
            }
        } catch(IllegalAccessException iae) {
            ORBRas.orbTrcLogger.exception(4104L, this, "inputPrimitiveField:1912", iae);
            InvalidClassException icle =
                new InvalidClassException(field.getClazz().getName(), "IllegalAccessException");
            throw icle;
        } catch (IllegalArgumentException iarge) {
            // Gets here if there is a mismatch on the receiving side
            // ie, ORB stream had int field at that point, truth is long
            ORBRas.orbTrcLogger.exception(4104L, this, "inputPrimitiveField:1921", iarge);
            System.out.println(iarge);

            InvalidClassException icle =
                    new InvalidClassException(field.getClazz().getName(),
                         "Assigning instance of class " + field.getType().getName() + " to field " + field.getField().getName());
            throw icle;
        }
    }

    /**
     * The descriptor's category picks the reader; on the CDR path value, abstract interface and
     * any reads may return PENDING_READ, which callers must check.
     */
    private Object readObjectField(ClassDescription cd) {
        Object val = null;
        Class clz = cd.getType();
        if (cd.isValueType()) {
            val = readValueType(clz);
        // This is a remote interface on the wire, and an interface locally
        } else if (cd.isRemoteInterface()) {
            val = readRemoteInterface(clz);
        } else if (cd.isAbstractInterface()) {
            val = readAbstractInterface(clz);
        } else if (cd.isAny()) {
            val = readAny();
        }
        else {
            throw new MARSHAL("Unknown field type " + clz.getName(), 1229125815, CompletionStatus.COMPLETED_NO);
        }
        return val;
    }

    /**
     * The portable path resolves indirections through marshalledObjectTable; the CDR path returns
     * the value or PENDING_READ.
     */
    private Object readValueType(Class clz) {
        Object value = null;
        if (cdrStream == null) {
            try {
                value = orbStream.read_value(clz);
            } catch (org.omg.CORBA.portable.IndirectionException ie) {
                Integer offset = new Integer(ie.offset);
                value = marshalledObjectTable.get(offset);
            }
        } else {
            value = cdrStream.fast_read_value(clz);
        }
        return value;
    }

    /**
     * Same indirection handling as readValueType, for values sent as IDL any.
     */
    private Object readAny() {
        Object ref = null;
        if (cdrStream == null) {
            try {
                ref = Util.readAny(orbStream);
            } catch (org.omg.CORBA.portable.IndirectionException ie) {
                Integer offset = new Integer(ie.offset);
                ref = marshalledObjectTable.get(offset);
            }
        } else {
            ref = cdrStream.fast_readAnyOpt();
        }

        return ref;
    }

    private Object readAbstractInterface(Class clz) {
        Object ref = null;
        if (cdrStream == null) {
            try {
                ref = Utility.readAbstractAndNarrow(orbStream, clz);
            } catch (org.omg.CORBA.portable.IndirectionException ie) {
                Integer offset = new Integer(ie.offset);
                ref = marshalledObjectTable.get(offset);
            }
        } else {
            ref = cdrStream.fast_read_abstract_interface();
            // Only real objects are narrowed; null and PENDING_READ pass through for the caller to
            // handle.
            if ( (ref != null) && (ref != CDRInputStream.PENDING_READ) ) {
                ref = PortableRemoteObject.narrow(ref, clz);
            }
        }
        return ref;
    }

    /**
     * With a stub class the reference is read directly as that stub; otherwise the helper reads
     * and narrows it to the interface type.
     */
    private Object readRemoteInterface(Class clz) {
        Class stubClz = getStubClass(clz);
        Object value = null;
        if (stubClz == null) {
           value = Utility.readObjectAndNarrow(orbStream, clz);
        } else {
           value = orbStream.read_Object(stubClz);
        }
        return value;
    }

    /**
     * Loads the stub for the interface from its repository id and codebase; a
     * ClassNotFoundException is traced and yields null.
     */
    private Class getStubClass(Class type) {
        try {
            String url = javax.rmi.CORBA.Util.getCodebase(type);
            RepositoryId rid = RepositoryId.createForAnyType(type);
            Class stub = Utility.loadStubClass(rid, url, type);
            return stub;
        } catch (ClassNotFoundException e) {
            if (ORBRas.isTrcLogging){
                ORBRas.orbTrcLogger.trace(4112L, this, "getStubClass:2029", e.toString());
            }
        }
        return null;
    }

    private static Object allocateNewSerializableObject(Class clz) throws InvalidClassException {
        return allocateNewObject(clz, false);
    }

    private static Object allocateNewExternalizableObject(Class clz) throws InvalidClassException {
        return allocateNewObject(clz, true);
    }

    /**
     * A cache miss runs the private JDK lookup under privileges and stores the result; checked
     * failures arrive wrapped in PrivilegedActionException and are reported as
     * InvalidClassException with the cause.
     */
    private static Object allocateNewObject(final Class clz, final boolean isExternalizable) throws InvalidClassException {
        Constructor ctor = (Constructor)classToCtorCache.get(clz);
        if (ctor == null) {
            try {
                ctor = (Constructor) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run()
                        throws IllegalAccessException, InstantiationException, InvocationTargetException 
                    {
                        if (isExternalizable) {
                            return (Constructor)methodGetExternalizableConstructor.invoke(null,
                                                                clz );
                        } else {
                            return (Constructor)methodGetSerializableConstructor.invoke(null,
                                                                clz );
                        }
                    }
                });
                classToCtorCache.put(clz, ctor);
            } catch (PrivilegedActionException pae) {
                ORBRas.orbTrcLogger.trace(4104L, thisClassName, "allocateNewObject:2087", clz.getName(), pae.getCause());
                InvalidClassException ice = new InvalidClassException(clz.getName(), pae.getMessage());
                ice.initCause(pae.getCause());
                throw ice;
            }
        }
        return allocateNewObject(ctor);
    }

    /**
     * Empties the shared constructor cache so later reads look constructors up again.
     */
    private static boolean ibmJVMTidyUp()
    {
        classToCtorCache.clear();
        return true;
    }

     private static Object allocateNewObject(Constructor ctor)
                                             throws InvalidClassException {
        try {
            // A null argument array calls the no-argument constructor; any failure becomes
            // InvalidClassException with the cause attached.
            return ctor.newInstance(null);
        } catch (Exception e) {
            ORBRas.orbTrcLogger.trace(4104L, thisClassName, "allocateNewObject:2119", ctor.getName(), e);
            InvalidClassException ice = new InvalidClassException(ctor.getName(), e.getMessage());
            ice.initCause(e);
            throw ice;
        }
    }

    /** Calls Class.getDeclaredMethod with privileges enabled.
     *  Failures are reported as NoSuchMethodException.
     */
    private static Method getDeclaredMethod(final Class clz, final String name,
                                            final Class[] parameterTypes)
        throws NoSuchMethodException
    {
        try {
            // The action throws only NoSuchMethodException as a checked exception, so the cause
            // can be cast back to it.
            return (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException
                {
                    return clz.getDeclaredMethod(name, parameterTypes);
                }
            });
        } catch (PrivilegedActionException pae) {
            throw (NoSuchMethodException)pae.getCause();
        }
    }

    private static void setAccessible(final AccessibleObject o)
    {
        // Null or already accessible objects are left alone; otherwise access checks are disabled
        // under privileges.
        if ((o != null) && (!o.isAccessible())) {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    o.setAccessible(true);
                    return null;
                }
            });
        }
    }

    /**
     * Starts the processing of custom marshaled data for valuetypes
     */
    private void startEnclosure() {
        // Moves START to END so start_value is called once per value; NONE and END do nothing;
        // EMPTY throws the minor code the read methods translate.
        if ( currentEnclose == ENCLOSE_START ) {
            valueStream.start_value();
            currentEnclose = ENCLOSE_END;
        } else if ( currentEnclose == ENCLOSE_EMPTY ) {
            throw new MARSHAL(
                "No custom marshaled data present",
                1330446344, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Ends the processing of custom marshaled data for valuetypes
     */
    private void endEnclosure() {
        // A pending start is opened first, so end_value always has a matching start_value.
        if ( currentEnclose == ENCLOSE_START ) {
            startEnclosure();
        }
        if ( currentEnclose == ENCLOSE_END ) {
            valueStream.end_value();
        }
    }

    /**
     * Creates a new instance of OptionalDataException.
     */
    private static OptionalDataException getOptionalDataException(final boolean eof) {
        // The OptionalDataException(boolean) constructor is not public, so it is reached
        // reflectively under privileges; a failure is traced and null is returned.
        try {
            return (OptionalDataException) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    Constructor consructor = ((optionalDataExceptionClass == null) ? (optionalDataExceptionClass = classForName("java.io.OptionalDataException")) : optionalDataExceptionClass).getDeclaredConstructor(
                            new Class[]{ Boolean.TYPE });
                    consructor.setAccessible(true);
                    return (OptionalDataException) consructor.newInstance(
                            new Object[]{ Boolean.valueOf(eof) });
                }
            });
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getOptionalDataException:2238", ex);
        }
        return null;
    }


    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
     */
    static Class classForName(String name) {
        // Turns a missing class into NoClassDefFoundError, which the static initializer allows
        // because it is unchecked.
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * A LIFO stack of PendingRead objects that are reused in place: an entry handed out by
     * getNextPendingRead stays valid only until the next add reuses its slot.
     */
    private class PendingReadStack {
        PendingRead[] pendingReads = new PendingRead[20];
        int size = 0;

        protected void reset() {
            // Only live entries are cleared; deeper slots kept their references cleared when
            // clearStream reset them earlier.
            for (int i=0; i<size; i++) {
                pendingReads[i].reset();
            }
            size = 0;
        }
        protected boolean isEmpty() {
            return (size == 0);
        }
        protected void addRecursionBreak() {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.RECURSION_BREAK;
        }
        protected void addSubclass(Object obj, ObjectStreamClass cl, 
                                   FullValueDescription fvd) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.SUBCLASS;
            pr.obj = obj;
            pr.classDesc = cl;
            pr.fvd = fvd;
        }
        protected void addBeginFields(Object obj, ObjectStreamClass cl, FullValueDescription fvd) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.BEGIN_FIELDS;
            pr.obj = obj;
            pr.classDesc = cl;
            pr.fvd = fvd;
        }
        protected void addResumeFields(Object obj, ObjectStreamClass cl,
                                       int index, boolean isChunked, int offset) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.RESUME_FIELDS;
            pr.obj = obj;
            pr.classDesc = cl;
            pr.index = (short)index;
            pr.fvd = null;
            pr.isChunked = isChunked;
            pr.offset = offset;
        }
        protected void addResumeFields(Object obj, ObjectStreamClass cl,  int index,
                                       FullValueDescription fvd, int fvdIndex,
                                       boolean isChunked, int offset) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.RESUME_FIELDS;
            pr.obj = obj;
            pr.classDesc = cl;
            pr.index = (short)index;
            pr.fvd = fvd;
            pr.fvdIndex = (short)fvdIndex;
            pr.isChunked = isChunked;
            pr.offset = offset;
        }
        protected void addResumeArray(Object obj, ObjectStreamClass cl, int index,
                                      boolean isChunked, int offset) {
            PendingRead pr = createPendingRead();
            pr.type = PendingRead.RESUME_ARRAY;
            pr.obj = obj;
            pr.classDesc = cl;
            pr.index = (short)index;
            pr.arrayIndex = index;
            pr.isChunked = isChunked;
            pr.offset = offset;
        }

        /**
         * Grows as soon as the array becomes full, so pendingReads[size] exists on the next call.
         * Example: 20 slots grow to 40, then 80, then 130 and 180, since growth is capped at 50
         * slots per step.
         */
        private PendingRead createPendingRead() {
            PendingRead pr;
            pr = pendingReads[size];
            if ( pr == null ) {
                pr = new PendingRead();
                pendingReads[size] = pr;
            }
            size++;
            if ( size == pendingReads.length ) {
                // Grow the array once it is full
                int len = pendingReads.length;
                len = Math.min(len * 2, len + 50);

                pendingReads = (PendingRead[])
                  ExtendedSystem.resizeArray(len, pendingReads, 0, pendingReads.length);
              }
              return pr;
        }
        /**
         * Returns null when empty, which simpleReadObjectLoop treats as the end of its work.
         */
        protected PendingRead getNextPendingRead() {
            if (size == 0) {
                return null;
            } else {
                return pendingReads[--size];
            }
        }
    }

    /**
     * One unit of deferred work; type selects which of the other fields continueSimpleReadObject
     * uses.
     */
    private class PendingRead {
        protected static final byte RECURSION_BREAK = 0;
        protected static final byte SUBCLASS = 1;
        protected static final byte BEGIN_FIELDS = 2;
        protected static final byte RESUME_FIELDS = 3;
        protected static final byte RESUME_ARRAY = 4;

        protected byte type;
        protected Object obj;
        protected ObjectStreamClass classDesc;
        protected short index;
        protected FullValueDescription fvd;
        protected short fvdIndex;
        /** The full array element index for a resumed array read */
        protected int arrayIndex;
        protected boolean isChunked;
        /** The value index - used for size and cycle removal - aka offset */
        protected int offset;

        protected boolean isRecursionBreak() { return (type == RECURSION_BREAK); }
        protected boolean isSubclass() { return (type == SUBCLASS); }
        protected boolean isBeginFields() { return (type == BEGIN_FIELDS); }
        protected boolean isResumeFields() { return (type == RESUME_FIELDS); }
        protected boolean isResumeArray() { return (type == RESUME_ARRAY); }

        /**
         * Drops object references only; type and index fields are overwritten by the next add.
         */
        protected void reset() {
            obj = null;
            classDesc = null;
            fvd = null;
        }
    }

    /**
     * A registered validation callback together with its priority
     */
    private class ObjectValidation implements Comparator {
        int priority;
        ObjectInputValidation  obj;

        public ObjectValidation(ObjectInputValidation o, int p) {
            this.obj = o;
            this.priority = p;
        }

      /**
        * Compares two ObjectValidation objects, ordering by decreasing priority.
        * @return negative value if obj1's priority is higher than obj2's,
        *         positive value if obj1's priority is lower than obj2's,
        *            and 0 if the priorities are the same.
        */
        public int compare(Object o1, Object o2) {
            ObjectValidation obv1 = (ObjectValidation)o1;
            ObjectValidation obv2 = (ObjectValidation)o2;
            if (obv1.priority == obv2.priority) {
                return 0;
            } else if (obv1.priority < obv2.priority) {
                return 1;
            } else {
                return -1;
            }
        }

        public boolean equals(Object o) {
            if ((o == null) || !(o instanceof ObjectValidation)) {
                return false;
            }
            return (this.priority == ((ObjectValidation)o).priority);
        }

        public int hashCode() {
            return this.priority;
        }
    }

}
