/*
 * Hand-written tie that keeps the exported object as its target and leaves connecting and
 * disconnecting to the ORB that ObjectImpl holds. It answers every incoming call with
 * BAD_OPERATION, so it can be exported but not invoked.
 */
package com.ibm.rmi.javax.rmi;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class _HelloImpl_Tie extends ObjectImpl implements Tie {
	Remote target;

	public String[] _ids() {
		return new String[] {"RMI:com.ibm.rmi.javax.rmi.Hello:0000000000000000"};
	}

	public void setTarget(Remote target) {
		this.target = target;
	}

	public Remote getTarget() {
		return target;
	}

	public org.omg.CORBA.Object thisObject() {
		return this;
	}

	public void deactivate() {
		_orb().disconnect(this);
	}

	public ORB orb() {
		return _orb();
	}

	public void orb(ORB orb) {
		// Connecting registers this tie with the ORB that is passed in.
		orb.connect(this);
	}

	public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
		throw new BAD_OPERATION(method);
	}
}
