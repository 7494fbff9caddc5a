package com.ibm.rmi.corba;

/**
 * The ORB of this code base, as its users name it. The ORB core that implements it is not in the
 * build, so no instance exists yet: this declares the members that code outside the core calls.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    /**
     * The invoker that calls a servant in the same process directly (so arguments need no copy),
     * or null when there is none.
     */
    public abstract Object getProxyServantInvoke();
}
