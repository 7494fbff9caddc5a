package com.ibm.tspaces;

import java.io.Serializable;

/**
 * A tuple meant to be subclassed. As a template it matches only tuples of its own class or a
 * subclass, so the tuples of a subclass (e.g. SystemTuple) are kept apart from plain Tuples.
 */
public class SubclassableTuple extends SuperTuple {

    public SubclassableTuple() {
        super();
    }

    public SubclassableTuple(Serializable field1) throws TupleSpaceException {
        // add decides the field kind: a Field is taken as it is, a Class gives a formal, anything
        // else an actual.
        add(field1);
    }

    public SubclassableTuple(Serializable field1, Serializable field2)
            throws TupleSpaceException {
        // Each constructor chains to the one with one argument fewer, so fields keep argument
        // order.
        this(field1);
        add(field2);
    }

    public SubclassableTuple(Serializable field1, Serializable field2, Serializable field3)
            throws TupleSpaceException {
        this(field1, field2);
        add(field3);
    }

    public SubclassableTuple(Serializable field1, Serializable field2, Serializable field3,
                             Serializable field4) throws TupleSpaceException {
        this(field1, field2, field3);
        add(field4);
    }

    public SubclassableTuple(Serializable field1, Serializable field2, Serializable field3,
                             Serializable field4, Serializable field5) throws TupleSpaceException {
        this(field1, field2, field3, field4);
        add(field5);
    }
}
