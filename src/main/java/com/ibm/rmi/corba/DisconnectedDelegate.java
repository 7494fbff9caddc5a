package com.ibm.rmi.corba;

import org.omg.CORBA.portable.Delegate;

/**
 * The delegate of an object reference whose object has been disconnected, as its users name it.
 * The ORB core that disconnects objects is not in the build, so no instance exists yet: its
 * users only ask whether a delegate is one.
 */
public abstract class DisconnectedDelegate extends Delegate
{
}
