package com.ibm.rmi.iiop;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;

/**
 * The ORB's CDR output stream, as its users name it. The ORB core that implements it (the CDR
 * encoding itself) is not in the build, so no instance exists yet: this declares the members
 * that code outside the core calls.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    /**
     * The TypeCode of the abstract base (IDL:omg.org/CORBA/AbstractBase:1.0), which types a null
     * written as an any; made by the ORB singleton.
     */
    public static final TypeCode abstractBaseTC =
        ORB.init().create_abstract_interface_tc("IDL:omg.org/CORBA/AbstractBase:1.0", "AbstractBase");

    /**
     * Writes a value as an any, choosing its TypeCode from the value itself.
     */
    public abstract void writeAnyOpt(Object value);
}
