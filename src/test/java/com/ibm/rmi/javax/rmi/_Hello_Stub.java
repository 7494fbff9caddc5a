/*
 * Stub with the same type id as the tie, enough for narrowing and equality tests; its remote
 * method always throws.
 */
package com.ibm.rmi.javax.rmi;

import javax.rmi.CORBA.Stub;

public class _Hello_Stub extends Stub implements Hello {
	public String[] _ids() {
		return new String[] {"RMI:com.ibm.rmi.javax.rmi.Hello:0000000000000000"};
	}

	public String sayHello() {
		throw new UnsupportedOperationException("no ORB in the tests");
	}
}
