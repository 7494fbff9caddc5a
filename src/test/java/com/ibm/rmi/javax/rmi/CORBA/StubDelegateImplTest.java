/*
 * Builds serialized stub IORs by hand and restores them into StubDelegateImpl through readObject.
 * It checks that writeObject reproduces the same bytes, that hashCode and equals follow the
 * profile contents, and that truncated or corrupt input is refused. The helper ior writes the
 * layout and read restores a delegate from it for a fresh _Hello_Stub. The last test goes through
 * _Hello_Stub alone, with no ORB.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.junit.jupiter.api.Test;

import com.ibm.rmi.javax.rmi._Hello_Stub;

class StubDelegateImplTest {

	/** The serialized IOR of a stub: type id, then tagged profiles. */
	static byte[] ior(int profileTag, String profile) throws IOException {
		return ior(profileTag, profile, profile.length());
	}

	/**
	 * The length is written as given, so a caller can declare more bytes than actually follow.
	 */
	static byte[] ior(int profileTag, String profile, int length) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			byte[] type = "RMI:com.ibm.rmi.javax.rmi.Hello:0000000000000000".getBytes();
			out.writeInt(type.length);
			out.write(type);
			// One tagged profile follows the type id.
			out.writeInt(1);
			out.writeInt(profileTag);
			out.writeInt(length);
			out.write(profile.getBytes());
		}
		return b.toByteArray();
	}

	static StubDelegateImpl read(byte[] ior) throws Exception {
		StubDelegateImpl d = new StubDelegateImpl();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ior))) {
			d.readObject(new _Hello_Stub(), in);
		}
		return d;
	}

	@Test
	void stubIorReadWrittenAndCompared() throws Exception {
		byte[] ior = ior(0, "iiop 127.0.0.1:2809");
		StubDelegateImpl d = read(ior);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			d.writeObject(new _Hello_Stub(), out);
		}
		// Byte-for-byte equality shows the delegate writes back exactly the IOR it read.
		assertArrayEquals(ior, b.toByteArray());

		StubDelegateImpl same = read(ior);
		// Delegates read from identical bytes agree on hash and equality, and one differing only
		// in the port number must not.
		assertEquals(d.hashCode(null), same.hashCode(null));
		assertTrue(d.equals(null, same));
		StubDelegateImpl other = read(ior(0, "iiop 127.0.0.1:2810"));
		assertFalse(d.hashCode(null) == other.hashCode(null));
		assertFalse(d.equals(null, other));
	}

	@Test
	void equalWhenOnlyOneHashWasTaken() throws Exception {
		byte[] ior = ior(0, "iiop 127.0.0.1:2809");
		StubDelegateImpl hashed = read(ior);
		// Taking the hash on one side first must not change the result of equals.
		hashed.hashCode(null);
		assertTrue(hashed.equals(null, read(ior)));
	}

	@Test
	void badIorsAreRefused() throws Exception {
		// a profile shorter than its length
		assertThrows(EOFException.class, () -> read(ior(0, "iiop", 100000)));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(b)) {
			// A stream whose first int, the type-id length, is negative must fail as corrupted.
			out.writeInt(-1);
		}
		assertThrows(StreamCorruptedException.class, () -> read(b.toByteArray()));
	}

	@Test
	void unconnectedStubsThroughTheStubHost() {
		// no ORB: the IOR cannot be taken from the stub, so stubs hash as empty IORs
		assertEquals(0, new _Hello_Stub().hashCode());
		assertEquals(new _Hello_Stub(), new _Hello_Stub());
		assertThrows(java.rmi.RemoteException.class, () -> new _Hello_Stub().connect(null));
	}
}
