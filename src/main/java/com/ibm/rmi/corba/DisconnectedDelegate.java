package com.ibm.rmi.corba;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;

/**
 * The delegate of an object reference whose object has been disconnected: the reference no longer
 * exists, so every request on it raises OBJECT_NOT_EXIST.
 */
public class DisconnectedDelegate extends Delegate
{
    private OBJECT_NOT_EXIST disconnected()
    {
        return new OBJECT_NOT_EXIST("The object has been disconnected");
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        throw disconnected();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object obj)
    {
        return obj;
    }

    public void release(org.omg.CORBA.Object obj)
    {
    }

    public boolean is_a(org.omg.CORBA.Object obj, String repository_id)
    {
        throw disconnected();
    }

    public boolean non_existent(org.omg.CORBA.Object obj)
    {
        return true;
    }

    public boolean is_equivalent(org.omg.CORBA.Object obj, org.omg.CORBA.Object other)
    {
        return obj == other;
    }

    public int hash(org.omg.CORBA.Object obj, int max)
    {
        return System.identityHashCode(obj) % (max + 1);
    }

    public Request request(org.omg.CORBA.Object obj, String operation)
    {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object obj, Context ctx, String operation, NVList arg_list, NamedValue result)
    {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object obj, Context ctx, String operation, NVList arg_list, NamedValue result, ExceptionList exclist, ContextList ctxlist)
    {
        throw disconnected();
    }
}
