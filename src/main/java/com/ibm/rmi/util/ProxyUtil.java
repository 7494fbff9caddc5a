package com.ibm.rmi.util;

import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Copies the arguments and results of a call to a servant in the same process, so that the
 * callee sees copies as it would across the wire: the objects are marshalled as values on a
 * stream of the ORB and read back, remote objects coming back as stubs.
 */
public final class ProxyUtil
{
    private ProxyUtil()
    {
    }

    /**
     * Copies the objects as one array value, so objects that the array holds more than once stay
     * shared in the copy. The further arguments carry the call the copy is made for; the copy does
     * not depend on them.
     */
    public static Object[] copyObjects(Object[] objs, ORB orb, Object... call)
    {
        // The whole array is written as one value, so a reference that appears twice is still one
        // shared object after the copy.
        OutputStream out = (OutputStream) orb.create_output_stream();
        out.write_value(objs, Object[].class);
        // Reads back what was just written to the same stream.
        InputStream in = (InputStream) out.create_input_stream();
        return (Object[]) in.read_value(Object[].class);
    }

    public static Object copyObject(Object obj, ORB orb, Object... call)
    {
        // A single object goes through the array path as a one-element array.
        return copyObjects(new Object[] { obj }, orb)[0];
    }
}
