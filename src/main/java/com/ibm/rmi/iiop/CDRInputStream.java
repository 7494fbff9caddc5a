package com.ibm.rmi.iiop;

/**
 * The ORB's CDR input stream, as its users name it. The ORB core that implements it (the CDR
 * encoding itself) is not in the build, so no instance exists yet: this declares the members
 * that code outside the core calls.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
{
    /**
     * Reads an any written by CDROutputStream.writeAnyOpt and returns the value it holds.
     */
    public abstract Object readAnyOpt();
}
