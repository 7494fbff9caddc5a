package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.findroots.HeapdumpContentHandler;
import com.ibm.jvm.svcdump.Jvm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/* Class NamesIndexFile
 *   Purpose: the names index of a heap walk (<dump>.nidx). It receives the objects of each
 *   JVM's heap from the walk and writes one record an object, in heap order: address,
 *   class number, length, the number of references and the references. The class names,
 *   their counts, the names of the class objects and the locked objects stay in memory.
 */
public class NamesIndexFile implements HeapdumpContentHandler
{
    File file;
    DataOutputStream out;
    Jvm jvm;
    DvAddressSpace space;

    /**
     * names holds the class names by number, numbers maps each name back to its number, and counts
     * holds how many objects were recorded under each number.
     */
    Vector names = new Vector();
    Hashtable numbers = new Hashtable();
    Vector counts = new Vector();
    /** The name of the class that each class object (Long address) stands for. */
    Hashtable classNames = new Hashtable();
    /** Objects whose lock word is set: address, class name, lock word. */
    Vector locked = new Vector();

    public NamesIndexFile(File file) throws IOException
    {
        this.file = file;
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    /** The JVM whose heap comes next, and its address space. */
    void setJvm(Jvm jvm, DvAddressSpace space)
    {
        this.jvm = jvm;
        this.space = space;
    }

    void close() throws IOException
    {
        out.close();
    }

    /**
     * Gives a name the next number the first time it is seen and counts one more object under it
     * on every call, so counts follows the records written.
     */
    int number(String name)
    {
        Integer n = (Integer) numbers.get(name);
        if (null == n) {
            n = new Integer(names.size());
            numbers.put(name, n);
            names.add(name);
            counts.add(new Integer(0));
        }
        counts.set(n.intValue(), new Integer(((Integer) counts.get(n.intValue())).intValue() + 1));
        return n.intValue();
    }

    /**
     * One record is 20 fixed bytes (long address, then ints for class number, length and reference
     * count) plus 4 bytes a reference: 3 references take 32 bytes. getInstancesForClass skips by
     * the same sizes.
     */
    void record(int id, String name, int[] refs, int length)
    {
        try {
            // The id is an unsigned 32-bit address: the mask keeps 0x80000000 as 2147483648 rather
            // than a negative long.
            out.writeLong(id & 0xFFFFFFFFL);
            out.writeInt(number(name));
            out.writeInt(length);
            out.writeInt(refs.length);
            for (int i = 0; i < refs.length; i++)
                out.writeInt(refs[i]);
        } catch (IOException e) {
            // The handler methods declare no IOException, so a write failure ends the walk
            // unchecked.
            throw new RuntimeException("Cannot write names index " + file + ": " + e.getMessage());
        }
    }

    /**
     * The lock word is the header word after the class pointer less its flag byte: the top
     * bit set means an inflated monitor, else bits 16-30 hold the owner's thread ident and
     * bits 8-15 the entry count less one.
     */
    void checkLock(int id, String name)
    {
        try {
            // The word 4 bytes past the object, with its low byte masked off. A word that cannot
            // be read is only traced and the object is not listed as locked.
            int lock = space.readInt(space.createAddress((id & 0xFFFFFFFFL) + 4)) & 0xFFFFFF00;
            if (0 != lock)
                locked.add(new Object[] { new Long(id & 0xFFFFFFFFL), name, new Integer(lock) });
        } catch (Exception e) {
            DvUtils.writetoTrace(" lock word of 0x" + Integer.toHexString(id) + " not read: " + e);
        }
    }

    public void instanceDump(int id, String klass, int[] refs, int length)
    {
        record(id, klass, refs, length);
        checkLock(id, klass);
    }

    public void classDump(int id, String klass, int[] refs, int length)
    {
        // Class objects are counted under java/lang/Class; the class each one stands for is kept
        // here by address.
        classNames.put(new Long(id & 0xFFFFFFFFL), klass);
        record(id, "java/lang/Class", refs, length);
        checkLock(id, "java/lang/Class");
    }

    public void objectArrayDump(int id, String klass, int[] refs, int length)
    {
        // Arrays are counted apart from instances of the element class.
        record(id, "array of " + klass, refs, length);
    }

    public void primitiveArrayDump(int id, int type, int length)
    {
        record(id, jvm.getName(id), new int[0], length);
    }

    /**
     * References arrive with each object and are written in its record, so edges need nothing
     * more.
     */
    public void addEdge(int from, int to)
    {
    }

    public void error(String message)
    {
        DvUtils.writetoTrace(" heap walk: " + message);
    }

    public void log(String s)
    {
        DvUtils.writetoTrace(" heap walk: " + s);
    }

    public int getInstanceCountForClass(String className)
    {
        Integer n = (Integer) numbers.get(className);
        // A name never seen has 0 objects.
        return null == n ? 0 : ((Integer) counts.get(n.intValue())).intValue();
    }

    /**
     * Reads the index from position on and puts the addresses of the class's objects into
     * addresses, up to its length (the rest is set to 0). Returns the position after the last
     * object taken, from which the next ones are read.
     */
    public long getInstancesForClass(String className, int start, long position, long[] addresses)
    {
        // Slots left unfilled read 0.
        java.util.Arrays.fill(addresses, 0);
        Integer n = (Integer) numbers.get(className);
        if (null == n)
            return position;
        try {
            // Reads the file, not out, so only records already flushed (as after close) are found.
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                in.skipBytes((int) position);
                for (int taken = 0; taken < addresses.length;) {
                    long address = in.readLong();
                    int number = in.readInt();
                    in.readInt();
                    int refs = in.readInt();
                    in.skipBytes(4 * refs);
                    // Advances by the same 20 bytes plus 4 a reference that record writes, so the
                    // position returned starts the next record.
                    position += 20 + 4 * refs;
                    if (number == n.intValue())
                        addresses[taken++] = address;
                }
            } catch (EOFException e) {
                // the end of the index: the page is not full
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read names index " + file + ": " + e.getMessage());
        }
        return position;
    }

    /** The object at the address as the walk found it, or null when the walk found none there. */
    String getObjectDetails(long address)
    {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                // Scans the whole file in order and answers from the first record with that
                // address.
                while (true) {
                    long a = in.readLong();
                    String name = (String) names.get(in.readInt());
                    int length = in.readInt();
                    int[] refs = new int[in.readInt()];
                    for (int i = 0; i < refs.length; i++)
                        refs[i] = in.readInt();
                    if (a == address) {
                        String s = "Object 0x" + Long.toHexString(a) + ": " + name + ", " + length + " bytes";
                        // A class object also shows the class it stands for.
                        if (classNames.containsKey(new Long(a)))
                            s += "\nclass " + classNames.get(new Long(a));
                        s += "\nreferences:";
                        for (int i = 0; i < refs.length; i++)
                            s += " 0x" + Integer.toHexString(refs[i]);
                        return s + (0 == refs.length ? " none" : "");
                    }
                }
            } catch (EOFException e) {
                return null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read names index " + file + ": " + e.getMessage());
        }
    }
}
