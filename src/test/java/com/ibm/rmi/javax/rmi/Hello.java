package com.ibm.rmi.javax.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of the tests; its stub and tie are written by hand as rmic -iiop wrote them. */
public interface Hello extends Remote {
	/**
	 * The stub throws here, since the tests make no remote call.
	 */
	String sayHello() throws RemoteException;
}
