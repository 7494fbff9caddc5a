package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The ordinary tuple. Each constructor argument becomes one field (see SuperTuple.add): a Field
 * is taken as it is, a Class gives a formal field, any other value an actual field; an array is
 * one field.
 */
public class Tuple extends SuperTuple {

    /** A tuple of no fields; fields are added with add. */
    public Tuple() {
        super();
    }

    public Tuple(Serializable field1) throws TupleSpaceException {
        // add decides each field's kind: new Tuple("a", Integer.class) has an actual String and a
        // formal Integer.
        add(field1);
    }

    public Tuple(Serializable field1, Serializable field2) throws TupleSpaceException {
        // The constructors chain, so the fields keep the order of the arguments.
        this(field1);
        add(field2);
    }

    public Tuple(Serializable field1, Serializable field2, Serializable field3) throws TupleSpaceException {
        this(field1, field2);
        add(field3);
    }

    public Tuple(Serializable field1, Serializable field2, Serializable field3,
                 Serializable field4) throws TupleSpaceException {
        this(field1, field2, field3);
        add(field4);
    }
}
