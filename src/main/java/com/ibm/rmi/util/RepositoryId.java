package com.ibm.rmi.util;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Repository ids of Java types: "RMI:name:0000000000000000" for a remote interface (whose hash
 * code is 0 by the RMI-IIOP mapping), "IDL:scoped/name:1.0" for an IDL interface.
 */
public final class RepositoryId
{
    private RepositoryId()
    {
    }

    /**
     * The repository id of an interface type, as narrow asks for it.
     */
    public static String createForAnyType(Class type)
    {
        // Both markers are needed for the IDL form; a.b.Foo gives "IDL:a/b/Foo:1.0". Any other
        // type gets the RMI form.
        if (IDLEntity.class.isAssignableFrom(type) && org.omg.CORBA.Object.class.isAssignableFrom(type))
            return "IDL:" + type.getName().replace('.', '/') + ":1.0";
        return "RMI:" + type.getName() + ":0000000000000000";
    }

    /**
     * The Java type name in an RMI or IDL repository id, or null for another kind of id.
     */
    static String typeName(String id)
    {
        // The search starts past the four-character prefix. "RMI:a.B:0000000000000000" gives end 7
        // and the name "a.B"; an id with no second colon gives null.
        int end = id.indexOf(':', 4);
        if (end < 0)
            return null;
        if (id.startsWith("RMI:"))
            return id.substring(4, end);
        if (id.startsWith("IDL:"))
            return id.substring(4, end).replace('/', '.');
        return null;
    }
}
