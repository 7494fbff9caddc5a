/*
 * Runs HelloImpl through the PortableRemoteObject lifecycle. Export registers a _HelloImpl_Tie
 * with Util, toStub yields a _Hello_Stub, narrow checks the stub's type, and unexport removes the
 * tie so that later unexports fail. The finally block unexports even when an assertion inside
 * fails.
 */
package com.ibm.rmi.javax.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;

import javax.rmi.CORBA.Util;

import org.junit.jupiter.api.Test;

/** Through javax.rmi.PortableRemoteObject and javax.rmi.CORBA.Util, with the delegates that pom.xml names. */
class PortableRemoteObjectTest {

	@Test
	void exportToStubNarrowUnexport() throws Exception {
		HelloImpl impl = new HelloImpl();
		javax.rmi.PortableRemoteObject.exportObject(impl);
		try {
			_HelloImpl_Tie tie = (_HelloImpl_Tie) Util.getTie(impl);
			assertSame(impl, tie.getTarget());
			// Exporting the same object again is refused while its tie is registered.
			assertThrows(ExportException.class, () -> javax.rmi.PortableRemoteObject.exportObject(impl));

			// the tie has no ORB yet: the stub comes unconnected
			Remote stub = javax.rmi.PortableRemoteObject.toStub(impl);
			assertTrue(stub instanceof _Hello_Stub);
			// toStub on something that is already a stub returns it unchanged.
			assertSame(stub, javax.rmi.PortableRemoteObject.toStub(stub));
			assertSame(stub, javax.rmi.PortableRemoteObject.narrow(stub, Hello.class));
			assertThrows(ClassCastException.class, () -> javax.rmi.PortableRemoteObject.narrow(stub, Runnable.class));
			// the source has no ORB to connect the target to
			assertThrows(RemoteException.class, () -> javax.rmi.PortableRemoteObject.connect(stub, impl));
		} finally {
			javax.rmi.PortableRemoteObject.unexportObject(impl);
		}
		assertNull(Util.getTie(impl));
		// Once unexported, the implementation and a stub that was never exported both count as not
		// exported.
		assertThrows(NoSuchObjectException.class, () -> javax.rmi.PortableRemoteObject.unexportObject(impl));
		assertThrows(NoSuchObjectException.class, () -> javax.rmi.PortableRemoteObject.unexportObject(new _Hello_Stub()));
		// An ordinary object that already has the wanted type narrows to itself.
		assertEquals("x", javax.rmi.PortableRemoteObject.narrow("x", CharSequence.class));
	}
}
