package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOOutputStream;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Writes Java serialization data onto an IIOP ORB stream. Object graphs are written iteratively
 * with an explicit pending-write stack when the CDROutputStream fast path is active, and through
 * the portable javax.rmi.CORBA.Util calls otherwise.
 */
public class IIOPOutputStream extends OutputStreamHook
    implements
    IOOutputStream
{
    private static final String thisClassName =
        "com.ibm.rmi.io.IIOPOutputStream";

    // When true, the CDROutputStream fast paths are not used. Default is false.
    public static boolean usePortableInterface = false;

    private OutputStream orbStream;
    private CDROutputStream orbStream2;

    // If this stream supports OBV
    private ValueOutputStream vStream;

    private byte formatVersion = 1;

    private Object currentObject = null;
    private ObjectStreamClass currentClassDesc = null;
    /**
     * This array is reused for every writeObject upcall, and its only element is this stream.
     */
    private Object[] writeObjectArglist = new Object[] {this};
    /**
     * An offset of -1 means there is no placeholder boolean waiting to be patched.
     */
    private int index = -1; // index where extended start tag is to be written

    private int currentEnclose;
    private static final int ENCLOSE_NONE = 0;
    private static final int ENCLOSE_START = 1;
    private static final int ENCLOSE_END = 2;

    private PendingWriteStack pendingWriteStack = new PendingWriteStack();

    /**
     * Stack for saving state when recursion is entered.  This class
     * allocates an array of pending writes to avoid creating objects.
     */
    private class PendingWriteStack {
        /** the array of pending writes */
        PendingWrite[] pendingWrites = new PendingWrite[20];
        /** the number of elements in the pending write stack */
        int size = 0;

        /**
         * Resets the elements in this method for re-use.
         * */
        protected void reset() {
            // Only entries below the current size are cleared. Popped entries keep their
            // references until their slot is pushed again.
            for (int i = 0; i < size; i++) {
                pendingWrites[i].reset();
            }
            size = 0;
        }

        /**
         *  Returns true if this pending write stack is empty, false otherwise
         */
        protected boolean isEmpty() {
            return size == 0;
        }

        /**
         * Adds a recursion break to the pending write stack.
         */
        protected void addRecursionBreak() {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.RECURSION_BREAK;
        }
        /**
         * Adds a subclass to the pending write stack.
         */
        protected void addSubclass(Object obj, ObjectStreamClass classDesc) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.SUBCLASS;
            pw.obj = obj;
            pw.classDesc = classDesc;
        }

        /**
         * Adds begin fields to the pending write stack.
         */
        protected void addBeginFields(Object obj, ObjectStreamClass classDesc) {
            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.BEGIN_FIELDS;
            pw.obj = obj;
            pw.classDesc = classDesc;
        }

        /**
         * Adds resume field to the pending write stack
         */
        protected void addResumeFields(Object obj, ObjectStreamClass classDesc,
            int index, boolean mustChunk) {

            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.RESUME_FIELDS;
            pw.obj = obj;
            pw.classDesc = classDesc;
            pw.index = index;
            pw.mustChunk = mustChunk;
        }

        /**
         * Resumes during an array write.
         */
        protected void addResumeArray(Object obj, ObjectStreamClass classDesc,
            int index, boolean mustChunk) {

            PendingWrite pw = createPendingWrite();
            pw.type = PendingWrite.RESUME_ARRAY;
            pw.obj = obj;
            pw.classDesc = classDesc;
            pw.index = index;
            pw.mustChunk = mustChunk;
        }

        /**
         * Returns an unused pending write from the array.  This method
         * automatically resizes the array if necessary.
         */
        private PendingWrite createPendingWrite() {
            // get the next unused pending write
            PendingWrite pw = pendingWrites[size];
            // if there is not an unused pending write at this location,
            // then create it and place it in the array
            if (pw == null) {
                pw = new PendingWrite();
                pendingWrites[size] = pw;
            }
            size++;
            // if all pending writes are filled, increase the size of the array
            if (size == pendingWrites.length) {
                int oldSize = pendingWrites.length;
                // Growth happens as soon as the last slot is taken, so pendingWrites[size] is
                // always in bounds on the next call. Capacity doubles while small and then grows
                // by 50, for example 20 to 40, 40 to 80, 80 to 130, 130 to 180.
                int newSize = Math.min(oldSize*2, oldSize+50);
                pendingWrites = (PendingWrite[]) ExtendedSystem.resizeArray
                    (newSize, pendingWrites, 0, oldSize);
            }
            return pw;
        }

        /**
         * Returns the last pending write from the stack.  The index of the
         * last pending write is decreased by 1.  If the stack size is 0, then
         * this method returns null.
         */
        protected PendingWrite getNextPendingWrite() {
            if (size == 0) {
                return null;
            }
            // Popping only lowers size. The PendingWrite object stays in its slot and is reused by
            // the next push, so its fields are overwritten rather than reallocated.
            return pendingWrites[--size];
        }
    }

    private class PendingWrite {
        // Marks the bottom of a nested write loop
        protected static final byte RECURSION_BREAK = 0;

        // Write the object's state starting at the given class descriptor
        protected static final byte SUBCLASS = 1;

        // Write the class fields from the first field on
        protected static final byte BEGIN_FIELDS = 2;

        // Continue writing the class fields after the given index
        protected static final byte RESUME_FIELDS = 3;

        // Continue writing the array elements after the given index
        protected static final byte RESUME_ARRAY = 4;

        protected byte type;
        protected Object obj;
        protected ObjectStreamClass classDesc;
        protected int index;
        protected boolean mustChunk;

        protected boolean isRecursionBreak() {
            return this.type == RECURSION_BREAK;
        }

        protected boolean isSubclass() {
            return this.type == SUBCLASS;
        }

        protected boolean isBeginFields() {
            return this.type == BEGIN_FIELDS;
        }

        protected boolean isResumeFields() {
            return this.type == RESUME_FIELDS;
        }

        protected boolean isResumeArray() {
            return this.type == RESUME_ARRAY;
        }

        protected void reset() {
            obj = null;
            classDesc = null;
        }
    }

    /**
     * Creates a new <code>IIOPOutputStream</code> instance.
     *
     * @exception IOException declared for subclasses
     */
    public IIOPOutputStream( ) throws IOException {
        // no-op
    }

    /**
     * Sets the ORB output stream.
     * @param out the ORB output stream
     */
    public final void setOrbStream( OutputStream out ) {

        this.orbStream = out;

        if (out instanceof CDROutputStream) {
            orbStream2 = (CDROutputStream)out;
            vStream = (ValueOutputStream)out;
        } else if (out instanceof ValueOutputStream) {
            vStream = (ValueOutputStream)out;
        }

        // The flag disables only the CDROutputStream fast paths. vStream stays set, so format
        // version 2 remains available.
        if (usePortableInterface) {
            orbStream2 = null;
        }
    }

    /**
     * Sets the format version.
     * @param version the format version
     */
    public final void setFormatVersion(byte version) {
        formatVersion = version;

        // Versions above 2 are rejected.
        if (version > 2) {
            // Requested version is larger that that implemented.
            throw new BAD_PARAM("Requested stream format not supported",
                                1330446375,
                                CompletionStatus.COMPLETED_MAYBE);
        }

        // Format 2 needs start_value and end_value from vStream for enclosing custom data.
        if ((version > 1) && (vStream == null)) {
            // Specified ORB Stream does not support OBV and therefore
            // cannot support requested format version.
            throw new BAD_PARAM("ORB stream does not support format version",
                                1330446376,
                                CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Invoked by method of parent class - OutputStreamHook.
     * Serialize the specified object to the stream.
     *
     * @exception IOException Errors during serialization
     */
    public final void writeObjectDelegate( Object object )
        throws IOException
    {
        startEnclosure();
        // Nested object writes must not open or close the enclosure of the writeObject that called
        // them, so the state is saved, cleared and restored afterward.
        int saveEnc = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        if (orbStream2 == null) {
            javax.rmi.CORBA.Util.writeAbstractObject(this.orbStream,
                                                     object);
        } else {

            // Immediate connect the object if necessary.
            object = Utility.autoConnect(object, this.orbStream.orb(), false);

            // A PENDING_WRITE result means the ORB wrote the value header and left the contents to
            // be written here. post_fast_write_value must follow the nested loop with the chunking
            // state captured before it.
            Object retObj = orbStream2.fast_write_abstract_interface(object);

            // Check if we got the sentinel.  If so, continue
            // writing the contents of the object.
            if (retObj == orbStream2.PENDING_WRITE) {
                // A recursion break is pushed only when older pending writes exist. The nested
                // loop then stops at its own frame and leaves those writes for the outer loop.
                // With an empty stack, a null pop already ends the loop.
                if (!pendingWriteStack.isEmpty())
                    pendingWriteStack.addRecursionBreak();
                boolean mustChunk = orbStream2.getPrevMustChunk();
                simpleWriteObjectLoop(orbStream2.getCurrentObject());
                orbStream2.post_fast_write_value(mustChunk);
            }
        }
        currentEnclose = saveEnc;
    }

    /**
     * Invoked by method of parent class - OutputStreamHook.
     * Serialize the specified object to the stream.
     *
     * @exception IOException Errors during serialization
     */
    public final void writeObjectOverride( Object object )
        throws IOException
    {
        writeObjectDelegate( object );
    }

    /**
     * Writes an array from the specified object.  Assumes input
     * is an array. The object can be a primitive array or the array
     * can contain anything.
     *
     * @param array an Object contains an array
     * @param component the casted class type of the array.
     */
    private Object writeArray(Object array, Class component)
        throws IOException
    {
        if (component.isPrimitive()) {
            writePrimArray(array, component);
            return null;
        }

        // Object arrays
        Object[] objs = (Object[])array;
        int count = objs.length;
        // The element count is written before any element, so a resumed array write must not
        // repeat it. continueSimpleWriteObject calls the three-argument form directly.
        orbStream.write_ulong( count );

        return writeArray(objs,
                          ObjectStreamClass.lookup(component),
                          0);
    }

    /**
     * Writes an object array to the stream.  Supports all object types.
     * @param array the array containing an object
     * @param oStream the object stream class for the object to be written
     * @param index beginning index in the array
     * @return the object that caused recursion, or null when done
     */
    private Object writeArray(Object[] array, ObjectStreamClass oStream,
        int index) {
        // The order of these tests decides the encoding when a descriptor matches more than one
        // kind.
        if (oStream.isValueType()) {
            return writeValueArray(array, oStream, index);
        }

        if (oStream.isRemoteInterface()) {
            // Remote references are written directly and never produce a pending write, so this
            // always returns null.
            return writeRemoteInterfaceArray(array, index);
        }

        if (oStream.isAny()) {
            return writeObjectArray(array, oStream, index);
        }

        if (oStream.isAbstractInterface()) {
            return writeAbstractInterfaceArray(array,oStream,index);
        }

        throw new MARSHAL("Unknown array type " + 
                          oStream.forClass().getName(),
                          1229125817,
                          CompletionStatus.COMPLETED_NO);
    }

    /**
     * Writes the elements in the array from the given index to an
     * RMI value type object to this stream.
     */
    private Object writeValueArray(Object[] array, ObjectStreamClass oStream,
        int index) {
        Object retObj;
        for (int i = index; i < array.length; i++) {
            retObj = writeValueType(array[i]);

            // if writing the next element of the array resulted in
            // recursion, then we need to return the object that caused the
            // recursion
            if (retObj == orbStream2.PENDING_WRITE) {
                boolean mustChunk = orbStream2.getPrevMustChunk();
                // The index of the element that caused the recursion is saved. Resuming continues
                // at index + 1.
                pendingWriteStack.addResumeArray(array, oStream, i, mustChunk);
                return orbStream2.getCurrentObject(); // return the
                                                      // recursion-causing
                                                      // object
            }
        }
        return null;
    }

    /**
     * Write the elements in the array from the given index to a
     * CORBA abstract interface object to this stream.
     */
    private Object writeAbstractInterfaceArray(Object[] array,
        ObjectStreamClass oStream, int index) {
        Object retObj;
        for (int i = index; i < array.length; i++) {
            retObj = writeAbstractInterface(array[i]);

            // if writing the next element of the array resulted in recursion,
            // then we need to return the object that caused the recursion
            if (retObj == orbStream2.PENDING_WRITE) {
                boolean mustChunk = orbStream2.getPrevMustChunk();
                pendingWriteStack.addResumeArray(array, oStream, i, mustChunk);
                return orbStream2.getCurrentObject(); // return the
                                                      // recursion-causing
                                                      // object
            }
        }
        return null;
    }

    /**
     * Write the elements in the array from the given index to a
     * RMI remote interface object to this stream.
     */
    private Object writeRemoteInterfaceArray(Object[] array, int index) {
        for (int i = index; i < array.length; i++) {
            Object obj = array[i];
            Util.writeRemoteObject(orbStream, obj );
        }
        return null;
    }

    /**
     * Write the elements in the array from the given index to a
     * general object to this stream.
     */
    private Object writeObjectArray(Object[] array,
        ObjectStreamClass oStream, int index) {
        for (int i = index; i < array.length; i++) {
            Object obj = array[i];
            if (orbStream2 == null) {
                javax.rmi.CORBA.Util.writeAny(this.orbStream,obj);
            } else {
                if (orbStream2.fast_writeAnyOpt(obj) ==
                    orbStream2.PENDING_WRITE) {
                    boolean mustChunk = orbStream2.getPrevMustChunk();
                    pendingWriteStack.addResumeArray(array, oStream, i,
                                                     mustChunk);
                    return orbStream2.getCurrentObject(); // return the
                                                          // recursion-causing
                                                          // object
                }
            }
        }
        return null;
    }

    /*
     * Writes a primitive array to the stream.
     *
     * @param array the array containing the elements to be written
     * @param component the class of the array
     */
    private void writePrimArray(Object array, Class component) {

        if (component == Integer.TYPE) {
            int[] intArray = (int[])array;
            int count = intArray.length;
            orbStream.write_ulong( count );
            orbStream.write_long_array( intArray, 0, count );
        } else if (component == Byte.TYPE) {
            byte[] byteArray = (byte[])array;
            int count = byteArray.length;
            orbStream.write_ulong( count );
            orbStream.write_octet_array( byteArray, 0, count );
        } else if (component == Boolean.TYPE) {
            boolean[] booleanArray = (boolean[])array;
            int count = booleanArray.length;
            orbStream.write_ulong( count );
            orbStream.write_boolean_array( booleanArray, 0, count );
        } else if (component == Long.TYPE) {
            long[] longArray = (long[])array;
            int count = longArray.length;
            orbStream.write_ulong( count );
            orbStream.write_longlong_array( longArray, 0, count );
        } else if (component == Float.TYPE) {
            float[] floatArray = (float[])array;
            int count = floatArray.length;
            orbStream.write_ulong( count );
            orbStream.write_float_array( floatArray, 0, count );
        } else if (component == Double.TYPE) {
            double[] doubleArray = (double[])array;
            int count = doubleArray.length;
            orbStream.write_ulong( count );
            orbStream.write_double_array( doubleArray, 0, count );
        } else if (component == Short.TYPE) {
            short[] shortArray = (short[])array;
            int count = shortArray.length;
            orbStream.write_ulong( count );
            orbStream.write_short_array( shortArray, 0, count );
        } else if (component == Character.TYPE) {
            // older partner ORBs expect char arrays as narrow chars
            boolean useLegacy = false;
            if (orbStream instanceof PartnerVersion) {
                short major =
                    ((PartnerVersion)orbStream).getPartnerMajor();
                short minor =
                    ((PartnerVersion)orbStream).getPartnerMinor();
                // Partners reporting these major and minor values receive narrow chars. Major 0 is
                // excluded from the first test, so an unset version gets wide chars.
                if ((major != 0 && major <= 12) ||
                    (major == 13 && minor < 3) ||
                    (major == 4865 && minor < 2)) {
                    useLegacy = true;
                }
            }

            char[] charArray = (char[])array;
            int count = charArray.length;
            orbStream.write_ulong( count );
            if (useLegacy) {
                orbStream.write_char_array( charArray, 0, count );
            } else {
                orbStream.write_wchar_array( charArray, 0, count );
            }
        } else {
            throw new MARSHAL("Invalid primitive type : " +
                              array.getClass().getName(),
                              1229125812,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Serialize the specified object to the stream.
     *
     * @exception IOException Errors during serialization
     */
    private Object simpleWriteObjectInternal( Object object )
        throws IOException
    {
        // The object must be non-null. Arrays are routed by component type before any class
        // descriptor lookup.
        Class currCl = object.getClass();

        // Write the object
        if (currCl.isArray()) {
            return writeArray(object, currCl.getComponentType());
        }

        ObjectStreamClass currClDesc = ObjectStreamClass.lookup( currCl );

        if (currClDesc == null) {
            throw new NotSerializableException(currCl.getName());
        }

        // Externalizable objects are written in a single call and never return a pending object,
        // so their nested writes do not go through the pending-write stack.
        if (currClDesc.isExternalizable()) {
            // Externalizable data is preceded by the format version.
            writeByte( this.formatVersion );
            ((Externalizable)object).writeExternal( this );
        } else if (currClDesc.isSerializable()) {
            return writeSerializable(object, currClDesc);
        } else {
            throw new NotSerializableException( currCl.getName() );
        }
        return null;
    }

    /**
     * This method contains a loop that iterates through the process of
     * writing an object to the stream.  It applies the non-recursive
     * writeObject algorithm by pushing writes that it can't complete
     * (because of recursion) to a stack.  If an object to be written causes
     * recursion, this method will continue iterating through the rest of the
     * objects in the stack.  When the bottom (recursion-breaking) object
     * of the stack is reached, this method terminates.
     */
    private void simpleWriteObjectLoop(Object object) throws IOException {
        Object retObj;
        // simpleWriteObjectInternal either returns null meaning the operation
        // was completed, or it returns an object which has just caused
        // a recursion break.
        while (true) {
            // if the operation is incomplete, keep trying to finish it
            // here by writing more objects
            if (object == null) {
                // A null object means the last write finished. The next pending write, if any, is
                // taken from the stack.
                PendingWrite pw = pendingWriteStack.getNextPendingWrite();
                // if there is either nothing in the stack or a
                // recursion break, the stream is completely
                // filled, so return
                if ((pw == null) || (pw.isRecursionBreak())) {
                    return;
                }
                // if the pending write is not a recursion break,
                // then (re)start writing the stream contents using
                // the data from the stack
                retObj = continueSimpleWriteObject(pw);
            } else {
                // try to finish writing the object; if writing the object
                // resulted in recursion, then the recursion-breaking object
                // is returned
                retObj = simpleWriteObjectInternal(object);
            }
            // A non-null result is a nested object that must be written before the stack entry
            // just pushed can resume.
            object = retObj;
        }
    }

    /*
     * Method to continue the process of writing the object specified
     * by the given PendingWrite
     */
    private Object continueSimpleWriteObject(PendingWrite pw)
        throws IOException
    {
        Object obj = pw.obj;
        ObjectStreamClass classDesc = pw.classDesc;

        if (pw.isSubclass()) {
            // continue writing the object by writing its subclass
            return outputObject(obj,classDesc);
        }

        if (pw.isBeginFields()) {
            // continue writing the object by writing its class fields
            return outputClassFields(obj,classDesc,0);
        }

        // For these last two nested pending writes, call post_fast_write_value
        // since a previous invocation of writeValueType(e) by this object's
        // enclosing object resulted in the increase of call depth.
        orbStream2.post_fast_write_value(pw.mustChunk);

        if (pw.isResumeFields()) {
            // write the class fields following the one that caused
            // the recursion
            return outputClassFields(obj, classDesc, pw.index+1);
        }

        if (pw.isResumeArray()) {
            // write the remaining elements in the array
            Object[] array = (Object[])obj;
            // pw.index is the element whose write caused the recursion. That element has now been
            // fully written, so writing resumes at the next one.
            return writeArray(array,classDesc, pw.index+1);
        }
        throw new MARSHAL(
            "Unknown PendingWrite type",
            1229125827,
            CompletionStatus.COMPLETED_NO);
    }

    /**
     * Serialize the specified object to the stream.
     *
     * @param object start writing the object to the stream
     */
    public final void simpleWriteObject(Object object) {
        try {
            // Strings and Classes are written directly
            if (object instanceof String) {
                orbStream.write_wstring( (String)object );
            } else if (object instanceof Class) {
                com.ibm.rmi.util.Utility.writeClassValue(orbStream, (Class)object);
            } else {
                // Strings and Classes above are written directly and never touch the pending-write
                // stack.
                if (!pendingWriteStack.isEmpty())
                    pendingWriteStack.addRecursionBreak();
                simpleWriteObjectLoop(object);
            }
        } catch (IOException ie) {
            ORBRas.orbTrcLogger.exception(4104L, this, "simpleWriteObject:471", ie);
            // Checked serialization failures become MARSHAL because this method declares no
            // IOException.
            throw new MARSHAL(ie.getMessage(),
                              1229125806,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Invoked by reflection from method invoked by outputObject.  Writes
     * the fields of the current class.
     *
     * @exception IOException Error during serialization.
     * @exception NotActiveException       See J2SE doc
     */
    public final void defaultWriteObjectDelegate() throws IOException {
        if (currentObject == null || currentClassDesc == null) {
             throw new NotActiveException("defaultWriteObjectDelegate");
        }

        // As in writeObjectDelegate, the enclosure state is suspended while default field data is
        // written and restored afterward.
        int saveEnc = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        if (orbStream2 == null) {
            outputClassFields( currentObject, currentClassDesc, 0 );
        } else {
            // If nothing has been written since invokeObjectWriter stored
            // the offset, patch the boolean written there to true.
            if( index != -1 ) {
                // The boolean is patched only when nothing has been written since
                // invokeObjectWriter recorded the offset. A writeObject that writes its own data
                // before calling defaultWriteObject leaves the boolean false. The index is cleared
                // either way, so the patch is tried at most once per upcall.
                if( orbStream2.get_offset() == index ) {
                   orbStream2.writeBooleanBack( true );
                }
                index=-1;
            }

            if (!pendingWriteStack.isEmpty())
                pendingWriteStack.addRecursionBreak();

            // Pushing BEGIN_FIELDS and starting the loop with null makes field writing resumable
            // through the stack, just like object writes.
            pendingWriteStack.addBeginFields(currentObject,currentClassDesc);

            simpleWriteObjectLoop(null);
       }
       currentEnclose = saveEnc;
    }
    /**
     * See J2SE documentation
     */
    public final boolean enableReplaceObjectDelegate( boolean enable ) {
        // Method is not implemented by Stream Writer classes.
        return false;
    }

    /**
     * See J2SE documentation
     */
    protected final void annotateClass( Class cl ) throws IOException {
        throw new IOException( "Method annotateClass not supported" );
    }

    /**
     * See J2SE documentation
     */
    public final void close() throws IOException {
    }

    /**
     * See J2SE documentation
     */
    protected final void drain() throws IOException {
    }

    /**
     * See J2SE documentation
     */
    public final void flush() throws IOException {
        // Errors raised by the ORB stream are converted to IOException, matching the java.io
        // contract. The same pattern is used by every write method below.
        try {
            orbStream.flush();
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "flush:555", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    protected final Object replaceObject( Object object ) throws IOException {
        throw new IOException( "Method replaceObject not supported" );
    }

    /**
     * See J2SE documentation
     */
    public final void reset() throws IOException {
        throw new IOException( "Method reset not supported" );
    }

    /**
     * See J2SE documentation
     */
    public final void write( byte buffer[] ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_octet_array( buffer, 0, buffer.length );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "write (byte[]):578", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void write( byte buffer[], int offset, int len )
        throws IOException
    {
        try {
            startEnclosure();
            orbStream.write_octet_array( buffer, offset, len );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "write (byte[], int, int):593", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void write( int value ) throws IOException {
        try {
            startEnclosure();
            // Only the low 8 bits of value are written, matching the contract of
            // OutputStream.write(int).
            orbStream.write_octet( (byte)(value & 0x00FF) );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "write (int):608", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeBoolean( boolean value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_boolean( value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeBoolean:623", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeByte( int value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_octet( (byte)value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeByte:638", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeBytes( String value ) throws IOException {
        try {
            startEnclosure();
            byte[] buffer = value.getBytes();
            orbStream.write_octet_array( buffer, 0, buffer.length );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeBytes:654", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeChar( int value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_wchar( (char)value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeChar:669", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeChars( String value ) throws IOException {
        try {
            startEnclosure();
            char[] buffer = value.toCharArray();
            orbStream.write_wchar_array( buffer, 0, buffer.length );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeChars:685", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeDouble( double value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_double( value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeDouble:700", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeFloat( float value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_float( value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeFloat:715", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeInt( int value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_long( value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeInt:730", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeLong( long value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_longlong( value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeLong:745", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    public final void writeShort( int value ) throws IOException {
        try {
            startEnclosure();
            orbStream.write_short( (short)value );
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeShort:760", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * See J2SE documentation
     */
    protected final void writeStreamHeader() throws IOException {
    }

    /**
     * See J2SE documentation
     */
    public final void writeUTF( String value ) throws IOException {
        try {
            startEnclosure();
            // Older partner ORBs expect write_string instead of
            // write_wstring

            if (orbStream instanceof PartnerVersion) {
                short major = ((PartnerVersion)orbStream).getPartnerMajor();
                short minor = ((PartnerVersion)orbStream).getPartnerMinor();
                // Majors 11 to 13 always get write_string, whatever the minor. Major 0x1301 gets
                // write_string only for minors below 4, and every other partner, or a stream that
                // reports no version, gets write_wstring.
                switch (major) {
                case 11:
                    orbStream.write_string(value);
                    break;
                case 12:
                    orbStream.write_string(value);
                    break;
                case 13:
                    orbStream.write_string(value);
                    break;
                default:
                    switch (major) {
                    case 0x1301:
                        if (minor < 4) {
                            orbStream.write_string(value);
                        } else {
                            orbStream.write_wstring(value);
                        }
                        break;
                    default:
                        orbStream.write_wstring(value);
                        break;
                    }
                }
            } else {
                orbStream.write_wstring(value);
            }
        } catch(Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "writeUTF:806", e.toString(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Build stream args and make upcall to user defined
     * write object method.
     *
     * @param osc the object stream class
     * @param obj the object
     */
    private void invokeObjectWriter(ObjectStreamClass osc, Object obj)
        throws IOException
    {
        try {
            // The format version byte and the boolean are always written before the user's
            // writeObject runs, so the reader can find them in fixed positions.
            writeByte( this.formatVersion );

            // May be patched to true later by defaultWriteObjectDelegate.
            writeBoolean( false );

            // Record the offset just after the placeholder boolean. If the user's writeObject
            // calls defaultWriteObject before writing anything else, the offset is unchanged and
            // the boolean is patched to true there.
            if( orbStream2 != null )
                index = orbStream2.get_offset();

            // Only format version 2 wraps writeObject data in an enclosing value. That wrapping
            // needs vStream, which setFormatVersion requires for versions above 1.
            if (this.formatVersion >= 2) {
                currentEnclose = ENCLOSE_START;
            }

            osc.writeObjectMethod.invoke(obj, writeObjectArglist);
            // For format 1, currentEnclose stays ENCLOSE_NONE and no closing data is written.
            if (currentEnclose != ENCLOSE_NONE)
                endEnclosure();
        } catch(InvocationTargetException e) {
            // Rethrow the nested exception.
            ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectWriter:846", e);
            // The user method's own exception is rethrown unwrapped. Any other Throwable becomes
            // an Error.
            Throwable t = e.getTargetException();
            if (t instanceof IOException) {
                throw (IOException)t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            } else if (t instanceof Error) {
                throw (Error)t;
            }
            throw new Error("invokeObjectWriter internal error");
        } catch(IllegalAccessException e) {
            // An IllegalAccessException is only logged, and this object's data is then left
            // unwritten.
            ORBRas.orbTrcLogger.exception(4104L, this, "invokeObjectWriter:859", e);
        }
    }

    /**
     * If object class has a user defined write object method then
     * this method will invoke it.  Otherwise, the fields will be
     * written by reflective reading of fields in the class.
     *
     * @param object
     * @param objectClassDesc
     *
     * @exception IOException I/O errors during serialization.
     */
    private Object outputObject( Object object, ObjectStreamClass objectClassDesc )
        throws IOException
    {
        if ( objectClassDesc.hasWriteObject() ) {
            currentClassDesc = objectClassDesc;
            currentObject = object;
            // Reset here so that, for format 1, a START left over from an earlier object cannot
            // open an enclosure.
            currentEnclose = ENCLOSE_NONE;
            invokeObjectWriter( objectClassDesc, object );
        } else {
            return outputClassFields( object, objectClassDesc, 0 );
        }
        return null;
    }

    /**
     * Write the fields of the given class, starting at the given index.
     *
     * @param object
     * @param classDesc
     * @param start
     */
    private Object outputClassFields(Object object,
                                     ObjectStreamClass classDesc,
                                     int start)
        throws InvalidClassException {

        Object retObj;

        ObjectStreamField[] fields = classDesc.getFieldsNoCopy();

        for (int i = start; i < fields.length; i++) {
            final ObjectStreamField field = fields[i];
            if ( field.isPrimitive() ) {
                writePrimField( object, field);
            } else {
                retObj = writeObjectField(getObjectField(object, field), field);
                if (retObj == orbStream2.PENDING_WRITE) {
                    // If the recursion was caused by a nested object
                    // written first for a value type, then reset chunks
                    // to previous state.
                    boolean mustChunk = orbStream2.getPrevMustChunk();
                    // The field index and chunking state are saved so continueSimpleWriteObject
                    // can resume after field i once the nested object is done.
                    pendingWriteStack.addResumeFields(
                        object,classDesc,i,mustChunk);
                    // This returns the nested object to simpleWriteObjectLoop instead of
                    // recursing, which keeps Java stack depth bounded for deep object graphs.
                    return orbStream2.getCurrentObject();
                }
            }
        }
        return null;
    }

    /**
     * Writes a serializable object to this stream.
     * @param obj
     * @param oStream
     */
    private Object writeSerializable(Object obj, ObjectStreamClass oStream)

        throws IOException {

        ObjectStreamClass subClassStream = oStream;
        ObjectStreamClass superClassStream = oStream.getSuperclass();

        // Push each subclass and start writing at the topmost
        // serializable superclass.
        while ((superClassStream != null) &&
               (superClassStream.isSerializable())) {
            // The most-derived descriptor is pushed first and each superclass after it, so pops
            // return them from the top of the hierarchy down. For A extends B extends C, all
            // serializable, A and then B are pushed, C is written here, and then B and A are
            // written in turn.
            pendingWriteStack.addSubclass(obj, subClassStream);
            subClassStream = superClassStream;
            superClassStream = superClassStream.getSuperclass();
         }

        // Writing starts at the topmost serializable superclass. The subclass entries on the stack
        // complete the object in the order the reader expects.
        return outputObject(obj, subClassStream);
    }


    /**
     * Return the object value of the specified field in the given object.
     *
     * @param object the object from which to extract a field value
     * @param field the field whose value to be extracted
     * @return the object associated with the field
     * @throws InvalidClassException if the field is invalid or nonexistent
     */
    private Object getObjectField(Object object, ObjectStreamField field)
        throws InvalidClassException {

        ReflectField reflectField = field.getReflectField();
        if (reflectField == null) {
            throw new InvalidClassException(field.getClazz().getName(),
                "Nonexistent field " + field.getName());
        }
        Object retval = null;
        try {
            retval = reflectField.get(object); // could be null
        } catch (IllegalAccessException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getObjectField:944", e);
            throw new InvalidClassException(field.getClazz().getName(),
                "IllegalAccessException " + field.getName());
        }
        return retval;
    }

    /**
     * Write Object field to output stream.
     *
     * @param aField
     * @param field
     */
    private Object writeObjectField(Object aField,
                                    ObjectStreamField field) {

        Object retObj;

        ObjectStreamClass osc = field.getObjectStreamClass();

        if (osc.isValueType()) {
            return writeValueType(aField);
        } else if (osc.isRemoteInterface()) {
            Util.writeRemoteObject(orbStream,aField);
        } else if (osc.isAbstractInterface()) {
            return writeAbstractInterface(aField);
        } else if (osc.isAny()) {
            if (orbStream2 == null) {
                javax.rmi.CORBA.Util.writeAny(this.orbStream, aField);
            } else {
                // fast_writeAnyOpt returns PENDING_WRITE when the value's contents must be written
                // by the loop rather than inline.
                retObj = orbStream2.fast_writeAnyOpt(aField);
                if( retObj == orbStream2.PENDING_WRITE ) {
                    return retObj;
                }
                aField = retObj;
            }
        } else {
            throw new MARSHAL("Unknown field type " + 
                              osc.forClass().getName(),
                              1229125816,
                              CompletionStatus.COMPLETED_NO);
        }
        // A non-PENDING value is returned so that a caller comparing the result with PENDING_WRITE
        // continues with the next field.
        return aField; // just so above condition can be tested
    }

    private Object writeAbstractInterface(Object value) {

        Object retObj;

        // If this stream is handling the old RMI over IIOP
        // protocol then do not handle potential recursions.
        if (orbStream2 == null) {
            javax.rmi.CORBA.Util.writeAbstractObject(this.orbStream,value);
            // The value itself is returned, which is never PENDING_WRITE, so the caller does not
            // try to resume.
            return value;
        }

        try {
            // A failed auto-connect is only traced, and the unconnected value is still written.
            value = Utility.autoConnect(value, this.orbStream.orb(), false);
        } catch (INV_OBJREF e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "writeAbstractInterface999", e.toString());
            }
        }

        retObj = orbStream2.fast_write_abstract_interface(value);

        return retObj;
    }


    private Object writeValueType(Object value) {

        Object retValue;

        try {
            if (orbStream2 == null) {
                orbStream.write_value((Serializable)value);
                return value;
            } else {
                retValue = orbStream2.fast_write_value((Serializable)value);
            }
        } catch( ClassCastException e ) {
            // If the value is Serializable, the cast failed somewhere else, so the exception is
            // rethrown unchanged. Otherwise it is reported as not serializable for CORBA.
            if( value instanceof java.io.Serializable ) {
                throw e;
            } else {
                ORBRas.orbTrcLogger.exception(4104L, this, "writeValueType:1020", e);
                com.ibm.rmi.util.Utility.throwNotSerializableForCorba(value.getClass().getName());
                return value; // not reached - just to make it compile
            }
        }

        return retValue;
    }

    /**
     * Write primitive field to output stream.
     * called from putClassFields, hence, this handles
     * PutField
     *
     * @param value
     * @param field
     */
    private void writePrimPutField(Object value, ObjectStreamField field) {
        switch( field.getTypeCode() ) {
        case 'D':
            double dVal = ((Double)value).doubleValue();
            orbStream.write_double(dVal);
            break;
        case 'F':
            float fVal = ((Float)value).floatValue();
            orbStream.write_float( fVal );
            break;
        case 'J':
            long lVal = ((Long)value).longValue();
            orbStream.write_longlong( lVal );
            break;
        case 'I':
            int iVal = ((Integer)value).intValue();
            orbStream.write_long( iVal );
            break;
        case 'S':
            short sVal = ((Short)value).shortValue();
            orbStream.write_short( sVal );
            break;
        case 'C':
            char cVal = ((Character)value).charValue();
            orbStream.write_wchar( cVal );
            break;
        case 'B':
            byte bVal = ((Byte)value).byteValue();
            orbStream.write_octet( bVal );
            break;
        case 'Z':
            boolean bool = ((Boolean)value).booleanValue();
            orbStream.write_boolean( bool );
            break;
        default:
            throw new IllegalArgumentException(
                "field is not a primitive");
        }
    }

    /**
     * Write primitive field to output stream.
     *
     * @param object
     * @param field
     */
    private void writePrimField( Object object, ObjectStreamField field ) throws InvalidClassException {

        ReflectField reflectField = field.getReflectField();
        if (reflectField == null) {
            throw new InvalidClassException(field.getClazz().getName(),
                "Nonexistent field " + field.getName());
        }
        try {
            switch( field.getTypeCode() ) {
            case 'D':
                double dVal = reflectField.getDouble( object );
                orbStream.write_double(dVal);
                break;
            case 'F':
                float fVal = reflectField.getFloat( object );
                orbStream.write_float( fVal );
                break;
            case 'J':
                long lVal = reflectField.getLong( object );
                orbStream.write_longlong( lVal );
                break;
            case 'I':
                int iVal = reflectField.getInt( object );
                orbStream.write_long( iVal );
                break;
            case 'S':
                short sVal = reflectField.getShort( object );
                orbStream.write_short( sVal );
                break;
            case 'C':
                char cVal = reflectField.getChar( object );
                orbStream.write_wchar( cVal );
                break;
            case 'B':
                byte bVal = reflectField.getByte( object );
                orbStream.write_octet( bVal );
                break;
            case 'Z':
                boolean bool = reflectField.getBoolean( object );
                orbStream.write_boolean( bool );
                break;
            default:
                throw new IllegalArgumentException(
                    "field is not a primitive");

            }
        } catch( IllegalAccessException e ) {
            ORBRas.orbTrcLogger.exception(4104L, this, "writePrimField:1123", e);
            throw new InvalidClassException(field.getClazz().getName(),
                "IllegalAccessException " + field.getName());
        }
    }

    /**
     * User defined put fields method invokes this method with
     * Output stream data to be written as specified by user put fields.
     *
     * @param fields object containing the field values to be written to the stream
     */
    protected void putClassFields( Hashtable fields )
        throws IOException
    {
        Object retObj;
        // Put-field data is written outside the enclosure state, which is restored after all
        // fields are written.
        int saveEnc = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        ObjectStreamField[] streamFields = this.currentClassDesc.getFieldsNoCopy();

        for ( int i = 0; i < streamFields.length; i++ ) {
            ObjectStreamField field = streamFields[i];
            String fieldName   = field.getName();
            Object value = fields.get(fieldName);

            if ( field.isPrimitive() ) {
                // A primitive field with no entry in the table is omitted from the stream
                // entirely, not written as zero.
                if ( value != null ) {
                    writePrimPutField( value, field );
                }
            } else if( fields.containsKey( fieldName ) ) {
                retObj = writeObjectField(value, field);

                // On recursion, finish writing the pending object here
                // in a nested write loop.
                if( retObj == orbStream2.PENDING_WRITE ) {
                    // The return value is discarded. The same object is fetched again when the
                    // nested loop starts.
                    orbStream2.getCurrentObject();

                    // This is a nested write loop inside a user putFields call. The break keeps
                    // the loop from consuming pending writes that belong to the caller.
                    if (!pendingWriteStack.isEmpty())
                        pendingWriteStack.addRecursionBreak();

                    boolean mustChunk = orbStream2.getPrevMustChunk();
                    simpleWriteObjectLoop(orbStream2.getCurrentObject());
                    orbStream2.post_fast_write_value(mustChunk);
                }
            }
        }
        currentEnclose = saveEnc;
    }

    /**
     * Clean internal data structures used by the stream
     */
    protected void clearStream() {
        // Resets every per-use field so the stream can be given a new ORB stream through
        // setOrbStream.
        pendingWriteStack.reset();
        orbStream = null;
        orbStream2 = null;
        currentObject = null;
        currentClassDesc = null;
        currentEnclose = ENCLOSE_NONE;
    }

    private void startEnclosure() {
        // The custom-data value is opened lazily by the first write after a format-2 writeObject
        // upcall starts. A writeObject that writes nothing therefore opens no value.
        if (currentEnclose == ENCLOSE_START) {
            String repid = RepositoryId.createForCustomJavaType(
                currentClassDesc.forClass());
            vStream.start_value(repid);
            currentEnclose = ENCLOSE_END;
        }
    }

    private void endEnclosure() {
        if (currentEnclose == ENCLOSE_END) {
            vStream.end_value();
        } else if (currentEnclose == ENCLOSE_START) {
            // The enclosure was never opened because the upcall wrote nothing, so a single long 0
            // is written in its place.
            orbStream.write_long(0);
        }
    }
}
