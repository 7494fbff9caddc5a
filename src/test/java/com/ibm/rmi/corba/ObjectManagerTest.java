/*
 * Checks that ObjectManager turns servants into keys and keys into servants through the host's
 * resolver. It covers both the byte[] form, ObjectResolver, and the UserKey form,
 * ObjectResolver_02, and expects OBJECT_NOT_EXIST whenever the resolver can't map a key or a
 * servant.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectResolver_02;
import com.ibm.CORBA.iiop.UserKey;

class ObjectManagerTest {

	/** A host's resolver: servants are kept in a list, a key is the servant's index. */
	static class ListResolver implements ObjectResolver {
		/**
		 * A servant's index is its one-byte key. calls records the order of preinvoke and
		 * postinvoke.
		 */
		final List<Object> servants = new ArrayList<>();
		final List<String> calls = new ArrayList<>();

		public Object keyToObject(byte[] key) throws RemoteException {
			if (key[0] >= servants.size())
				throw new RemoteException("no servant " + key[0]);
			return servants.get(key[0]);
		}

		public byte[] objectToKey(Object servant) {
			int i = servants.indexOf(servant);
			// Unknown servants give null, and getKey("unknown") is expected to turn that into
			// OBJECT_NOT_EXIST.
			return i < 0 ? null : new byte[] {(byte) i};
		}

		public Object preinvoke(Object servant, String operation) {
			calls.add("pre " + operation);
			return servant;
		}

		public void postinvoke(Object servant) {
			calls.add("post");
		}
	}

	@Test
	void servantsFoundThroughTheHostResolver() {
		ListResolver resolver = new ListResolver();
		resolver.servants.add("first");
		resolver.servants.add("second");
		ObjectManager manager = new ObjectManager(resolver);

		UserKey key = manager.storeServant("second");
		// "second" is at index 1, so its key is the single byte 1.
		assertArrayEquals(new byte[] {1}, key.getBytes());
		assertEquals("second", manager.lookupServant(key));
		manager.preinvoke("second", "sayHello");
		manager.postinvoke("second");
		// Both calls reach the resolver, in the order they were made.
		assertEquals(List.of("pre sayHello", "post"), resolver.calls);

		assertThrows(OBJECT_NOT_EXIST.class, () -> manager.lookupServant(new UserKeyImpl(new byte[] {5})));
		assertThrows(OBJECT_NOT_EXIST.class, () -> manager.getKey("unknown"));
	}

	@Test
	void secondResolverInterfaceTakesUserKeys() {
		UserKey k = new UserKeyImpl("k".getBytes());
		ObjectManager manager = new ObjectManager(new ObjectResolver_02() {
			public Object keyToObject(UserKey key) {
				return key.equals(k) ? "servant" : null;
			}

			public UserKey objectToUserKey(Object servant) {
				return "servant".equals(servant) ? k : null;
			}

			// The byte[] methods fail the test if the manager uses them with a resolver of the
			// second form.
			public Object keyToObject(byte[] key) {
				throw new AssertionError("byte[] lookup used");
			}

			public byte[] objectToKey(Object servant) {
				throw new AssertionError("byte[] mapping used");
			}

			public Object preinvoke(Object servant, String operation) {
				return servant;
			}

			public void postinvoke(Object servant) {
			}
		});
		// The manager returns the resolver's own key object, not a copy.
		assertSame(k, manager.storeServant("servant"));
		assertEquals("servant", manager.lookupServant(new UserKeyImpl("k".getBytes())));
		// objectToUserKey returns null for "other", which the manager must report as
		// OBJECT_NOT_EXIST.
		assertThrows(OBJECT_NOT_EXIST.class, () -> manager.storeServant("other"));
	}
}
