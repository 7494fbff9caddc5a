/*
 * Remote implementation whose only method returns the fixed greeting "Hello".
 */
package com.ibm.rmi.javax.rmi;

public class HelloImpl implements Hello {
	public String sayHello() {
		return "Hello";
	}
}
