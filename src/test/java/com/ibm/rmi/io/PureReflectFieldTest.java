/*
 * Checks that PureReflectField can write and read back private int, long and reference fields of
 * the test instance. It builds each accessor from the test's own declared fields.
 */
package com.ibm.rmi.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PureReflectFieldTest {

	private int count = 1;
	private long total = 2;
	private String name = "a";

	@Test
	void readsAndWritesPrivateFields() throws Exception {
		ReflectField c = new PureReflectField(getClass().getDeclaredField("count"));
		ReflectField t = new PureReflectField(getClass().getDeclaredField("total"));
		ReflectField n = new PureReflectField(getClass().getDeclaredField("name"));
		c.setInt(this, 7);
		// 1L << 40 lies outside the int range, so a write narrowed to int would not read back
		// equal.
		t.setLong(this, 1L << 40);
		n.set(this, "b");
		assertEquals(7, count);
		assertEquals(1L << 40, total);
		assertEquals("b", name);
		assertEquals(7, c.getInt(this));
		assertEquals(1L << 40, t.getLong(this));
		assertEquals("b", n.get(this));
	}
}
