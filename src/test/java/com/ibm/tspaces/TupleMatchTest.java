/*
 * Checks Tuple.matches, which is called on the template with the candidate tuple as its argument.
 * Actual fields must be equal, and byte arrays count as equal when their contents are. A formal
 * field accepts any value assignable to its class. Field count, value class and the tuple's own
 * class must all line up.
 */
package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TupleMatchTest {

    @Test
    void actualsMatchEqualValuesOnly() throws TupleSpaceException {
        Tuple tuple = new Tuple("Key", new Integer(7), "data".getBytes());
        // Separately created byte arrays with the same content match, so arrays are compared by
        // content.
        assertTrue(new Tuple("Key", new Integer(7), "data".getBytes()).matches(tuple));
        assertFalse(new Tuple("Key", new Integer(8), "data".getBytes()).matches(tuple));
        assertFalse(new Tuple("Key", new Integer(7), "other".getBytes()).matches(tuple));
    }

    @Test
    void formalsMatchAnyValueOfTheirType() throws TupleSpaceException {
        Tuple tuple = new Tuple("Key", new Integer(7));
        assertTrue(new Tuple(new Field(String.class), new Field(Integer.class)).matches(tuple));
        // A Number formal accepts an Integer value, so the formal's class need not be the exact
        // class of the value.
        assertTrue(new Tuple("Key", new Field(Number.class)).matches(tuple));
        // a Class added as a value makes a formal (the server's Rhonda templates)
        Tuple template = new Tuple("Key");
        template.add(Integer.class);
        assertTrue(template.matches(tuple));
        assertFalse(new Tuple("Key", new Field(Long.class)).matches(tuple));
        // a formal in the tuple is no value for an actual in the template
        assertFalse(tuple.matches(new Tuple("Key", new Field(Integer.class))));
    }

    @Test
    void differentCountOrTypeDoesNotMatch() throws TupleSpaceException {
        Tuple tuple = new Tuple("Key", new Integer(7));
        assertFalse(new Tuple("Key").matches(tuple));
        assertFalse(new Tuple("Key", new Integer(7), "x").matches(tuple));
        // Long 7 and Integer 7 differ in class, so numerically equal values alone do not match.
        assertFalse(new Tuple("Key", new Long(7)).matches(tuple));
    }

    @Test
    void templatesMatchTuplesOfTheirOwnClassOnly() throws TupleSpaceException {
        Tuple tuple = new Tuple("HandlerKey", "ts1", "Read");
        SubclassableTuple sub = new SubclassableTuple("HandlerKey", "ts1", "Read");
        SystemTuple system = new SystemTuple("HandlerKey", "ts1", "Read");
        // A SubclassableTuple template accepts a SystemTuple but not a plain Tuple. A plain Tuple
        // template accepts neither subclass, and a SystemTuple template does not accept a
        // SubclassableTuple.
        assertFalse(sub.matches(tuple));
        assertFalse(tuple.matches(sub));
        assertFalse(tuple.matches(system));
        assertTrue(sub.matches(system));
        assertFalse(system.matches(sub));
    }
}
