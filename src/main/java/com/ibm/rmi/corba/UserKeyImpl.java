/*
 * Wraps a byte array as a user key whose equality, hash and hex text all come from the array's
 * contents.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.util.Utility;

import java.util.Arrays;

/**
 * A user key held as its bytes; keys with the same bytes are equal.
 */
public class UserKeyImpl implements UserKey
{
    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes)
    {
        // The array is kept, not copied, so later changes by the caller alter this key's equality
        // and hash.
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public int length()
    {
        return bytes.length;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof UserKey && Arrays.equals(bytes, ((UserKey) obj).getBytes());
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    public String toString()
    {
        return "0x" + Utility.bytesToHexString(bytes);
    }
}
