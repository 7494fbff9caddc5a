/*
 * Exercises the static methods of javax.rmi.CORBA.Util, which pass each call to the configured
 * delegate. The first test maps CORBA system exceptions to RemoteException subclasses, checking
 * the message text and the detail field. The second feeds server-side throwables wrapped in
 * UnknownException and checks that each throwable kind is mapped, returned or rethrown as
 * expected. The last loads classes by name with no codebase and no loader.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.NotSerializableException;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Util;
import javax.transaction.TransactionRolledbackException;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.UnknownException;

/** Through javax.rmi.CORBA.Util, with the delegate that pom.xml names. */
class UtilDelegateImplTest {

	@Test
	void systemExceptionsMapToRemoteExceptions() {
		// The minor code 26 appears as 0x1a and COMPLETED_NO as "No"; the message goes on after a
		// ';', which this check cuts off.
		RemoteException e = Util.mapSystemException(new COMM_FAILURE(26, CompletionStatus.COMPLETED_NO));
		assertTrue(e instanceof MarshalException);
		assertEquals("CORBA COMM_FAILURE 0x1a No", e.getMessage().substring(0, e.getMessage().indexOf(';')));

		OBJECT_NOT_EXIST gone = new OBJECT_NOT_EXIST(1, CompletionStatus.COMPLETED_YES);
		e = Util.mapSystemException(gone);
		assertTrue(e instanceof NoSuchObjectException);
		// detail holds the very exception object that was passed in, not a copy.
		assertSame(gone, e.detail);
		assertTrue(Util.mapSystemException(new NO_PERMISSION()) instanceof AccessException);
		assertTrue(Util.mapSystemException(new TRANSACTION_ROLLEDBACK()) instanceof TransactionRolledbackException);
		// This BAD_PARAM minor code is mapped to a RemoteException whose cause is a
		// NotSerializableException.
		assertTrue(Util.mapSystemException(new BAD_PARAM(0x4F4D0006, CompletionStatus.COMPLETED_MAYBE)).getCause() instanceof NotSerializableException);
		e = Util.mapSystemException(new INTERNAL(3, CompletionStatus.COMPLETED_MAYBE));
		// The exact class is compared, so a subclass would fail here: INTERNAL gets only the plain
		// RemoteException.
		assertEquals(RemoteException.class, e.getClass());
		assertTrue(e.getMessage().startsWith("CORBA INTERNAL 0x3 Maybe"));
	}

	@Test
	void serverThrowablesAreUnwrapped() {
		// UnknownException carries the server's throwable. An Error becomes a ServerError, a
		// RemoteException becomes a ServerException, and any other checked exception becomes an
		// UnexpectedException.
		assertTrue(Util.mapSystemException(new UnknownException(new OutOfMemoryError())) instanceof ServerError);
		assertTrue(Util.mapSystemException(new UnknownException(new RemoteException())) instanceof ServerException);
		assertTrue(Util.mapSystemException(new UnknownException(new Exception())) instanceof UnexpectedException);
		IllegalStateException runtime = new IllegalStateException();
		// A RuntimeException isn't wrapped: the same object is thrown out of mapSystemException,
		// and assertSame checks that identity.
		assertSame(runtime, assertThrows(IllegalStateException.class, () -> Util.mapSystemException(new UnknownException(runtime))));
		// wrapException turns a plain checked exception into an UnexpectedException, and sends a
		// system exception through the same mapping as above.
		assertTrue(Util.wrapException(new Exception("x")) instanceof UnexpectedException);
		assertTrue(Util.wrapException(new COMM_FAILURE()) instanceof MarshalException);
	}

	@Test
	void classesLoad() throws Exception {
		// With a null codebase and null loader, a class that is already loaded is found, and it is
		// the same Class object.
		assertSame(UtilDelegateImplTest.class, Util.loadClass(UtilDelegateImplTest.class.getName(), null, null));
		assertThrows(ClassNotFoundException.class, () -> Util.loadClass("no.such.Type", null, null));
	}
}
