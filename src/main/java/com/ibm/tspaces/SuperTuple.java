package com.ibm.tspaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The base of all tuples: an ordered list of fields, reachable by index or by name, with the
 * TupleID that the server gives it, the time it was made and an optional expiry time.
 * A tuple used as a template matches tuples of its own class (or a subclass) with as many
 * fields, each matching the template's field in the same place (see Field.matches); a template of
 * no fields matches them all.
 */
public abstract class SuperTuple implements Serializable, Cloneable {

    /**
     * Holds Field objects only; their order is the order in which templates match them.
     */
    protected Vector fields = new Vector();

    protected TupleID tupleID = null;

    /**
     * Set only on construction; clone deserializes instead, so the copy keeps the original's time.
     */
    protected long timeStamp = System.currentTimeMillis();

    /** Time (ms) after which the tuple is expired; Long.MAX_VALUE means never. */
    protected long expireTime = Long.MAX_VALUE;

    protected SuperTuple() {
    }

    public int numberOfFields() {
        return fields.size();
    }

    /** An Enumeration of the Field objects, in order. */
    public Enumeration fields() {
        return fields.elements();
    }

    public Field getField(int index) throws TupleSpaceException {
        if (index < 0 || index >= fields.size())
            throw new TupleSpaceException("No field " + index + " in a tuple of "
                                          + fields.size() + " fields");
        return (Field) fields.elementAt(index);
    }

    public Field getField(String name) throws TupleSpaceException {
        Field f = findField(name);
        if (f == null)
            throw new TupleSpaceException("No field named " + name);
        return f;
    }

    public boolean fieldExists(String name) {
        return findField(name) != null;
    }

    /**
     * The first field with the name wins. Unnamed fields are never found, and a null name throws
     * NullPointerException.
     */
    protected Field findField(String name) {
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            if (name.equals(f.getName()))
                return f;
        }
        return null;
    }

    public void add(Field field) {
        fields.addElement(field);
    }

    /**
     * Adds a field for value: a Field is added as it is, a Class becomes a formal field of that
     * type, any other value an actual field.
     */
    public void add(Serializable value) throws TupleSpaceException {
        // Field is tested before Class. Any other Serializable, including a nested Tuple, becomes
        // one actual field.
        if (value instanceof Field)
            add((Field) value);
        else if (value instanceof Class)
            add(new Field((Class) value));
        else
            add(new Field(value));
    }

    public void add(String name, Serializable value) {
        add(new Field(name, value));
    }

    public void setField(int index, Field field) throws TupleSpaceException {
        // Called only for its range check, so setField can replace a field but never append one.
        getField(index);
        fields.setElementAt(field, index);
    }

    public void setValue(String name, Serializable value) throws TupleSpaceException {
        getField(name).setValue(value);
    }

    public TupleID getTupleID() {
        return tupleID;
    }

    public void setTupleID(TupleID id) {
        tupleID = id;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expireTime;
    }

    /** The name of the tuple's structure: its class. */
    public String structureName() {
        return getClass().getName();
    }

    /**
     * True when this tuple, taken as a template, matches tuple: tuple is of this class or a
     * subclass, has as many fields, and each of its fields matches this tuple's field there; a
     * template of no fields matches every tuple of its class.
     */
    public boolean matches(SuperTuple tuple) {
        // The tuple must be this class or a subclass: a Tuple template does not match a
        // SubclassableTuple, nor the reverse.
        if (tuple == null || !getClass().isInstance(tuple))
            return false;
        // An empty template matches regardless of the tuple's field count.
        if (numberOfFields() == 0)
            return true;
        if (tuple.numberOfFields() != numberOfFields())
            return false;
        for (int i = 0; i < fields.size(); i++) {
            // The template's field does the matching, so a template formal matches the tuple's
            // actual, not the other way round.
            if (!((Field) fields.elementAt(i)).matches((Field) tuple.fields.elementAt(i)))
                return false;
        }
        return true;
    }

    /**
     * A deep copy: the fields and their values are copied (through serialization), so changes of
     * either tuple or of a mutable value do not show in the other.
     */
    public Object clone() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Every field value, nested ones included, must serialize; otherwise clone throws
            // IllegalStateException. The tupleID, timeStamp and expireTime are copied too.
            out.writeObject(this);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException("Tuple can not be cloned: " + e);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(structureName());
        if (tupleID != null)
            sb.append(" #").append(tupleID);
        sb.append(" (");
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(fields.elementAt(i));
        }
        return sb.append(")").toString();
    }
}
