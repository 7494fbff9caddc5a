/*
 * Checks that ObjectKey turns its fields into bytes and reads them back, for the three magic
 * values the tests use, and that malformed or foreign keys raise INV_OBJREF. Most checks build a
 * key with a field constructor and then reparse its getBytes() through the byte-array constructor.
 * Each accessor is therefore tested on bytes that the class wrote itself.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.INV_OBJREF;

import com.ibm.rmi.corba.UserKeyImpl;

class ObjectKeyTest {

	/**
	 * Shared four-byte user key; its length appears in the expected key lengths below.
	 */
	static final byte[] USER = "user".getBytes();

	@Test
	void legacyKeyMadeWrittenAndReadBack() {
		ObjectKey made = new ObjectKey(0x4c4d4249, 7, 42, USER, "RootPOA".getBytes());
		// 14-byte header, POA name length and name, user key length and key
		assertEquals("0x4c4d4249000000070000002a00170007526f6f74504f41000475736572", made.toString());

		// The clone gives the parsed key an array of its own, so the equals and hashCode checks
		// compare two keys that don't share the same array.
		ObjectKey read = new ObjectKey(made.getBytes().clone());
		assertArrayEquals(USER, read.getUserKey());
		assertEquals("RootPOA", new String(read.getPOAName()));
		assertEquals(7, read.getSCID());
		assertEquals(42, read.getServerId());
		assertEquals(made, read);
		assertEquals(made.hashCode(), read.hashCode());
	}

	@Test
	void javaAndKernelFormatsKeepTheirUserKeys() {
		// 36 plus the user key length gives 40 bytes here; this format carries no POA name, so
		// getPOAName gives null.
		ObjectKey jmbi = new ObjectKey(new ObjectKey(0x4a4d4249, 1, 2, new UserKeyImpl(USER)).getBytes());
		assertEquals(36 + USER.length, jmbi.length());
		assertArrayEquals(USER, jmbi.getUserKey());
		assertNull(jmbi.getPOAName());

		// 14 + 2 + 4 = 20 bytes for the four-byte USER.
		ObjectKey kmbi = new ObjectKey(new ObjectKey(0x4b4d4249, 1, 2, USER).getBytes());
		assertEquals(14 + 2 + USER.length, kmbi.length());
		assertArrayEquals(USER, kmbi.getUserKey());

		// a longer user key rebuilds the key behind the same header
		byte[] longer = "a longer user key".getBytes();
		// Each key is reparsed after setUserKey, which shows the longer key was written in full
		// and not cut to the old length.
		jmbi.setUserKey(longer);
		assertArrayEquals(longer, new ObjectKey(jmbi.getBytes()).getUserKey());
		kmbi.setUserKey(longer);
		assertArrayEquals(longer, new ObjectKey(kmbi.getBytes()).getUserKey());
	}

	@Test
	void emptyUserKeyIsRefusedAsMalformed() {
		// The empty user key still yields bytes that construct an ObjectKey; the refusal only
		// comes when getUserKey is called.
		ObjectKey empty = new ObjectKey(new ObjectKey(0x4c4d4249, 7, 42, new byte[0], "RootPOA".getBytes()).getBytes());
		assertThrows(INV_OBJREF.class, empty::getUserKey);
	}

	@Test
	void foreignKeysHaveNoUserKey() {
		// Keys of the SINO kind carry no user key, so asking for one throws.
		ObjectKey init = ObjectKey.getSINOKey();
		assertTrue(new ObjectKey("TINI".getBytes()).isSINO());
		assertThrows(INV_OBJREF.class, init::getUserKey);
		// Two bytes are too few to hold a magic value, so getMagic throws instead of returning a
		// partial number.
		assertThrows(INV_OBJREF.class, () -> new ObjectKey(new byte[] {1, 2}).getMagic());
	}
}
