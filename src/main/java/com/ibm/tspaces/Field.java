package com.ibm.tspaces;

import java.io.Serializable;
import java.util.Objects;

/**
 * One typed field of a tuple, with an optional name. A field with a type and no value is a
 * formal: in a template it matches any value of that type.
 */
public class Field implements Serializable {

    private String name = null;
    private Class type;
    private Serializable value;

    /** A formal field of the given type. */
    public Field(Class type) {
        this.type = type;
    }

    /** A field of the given type holding value (a formal when value is null). */
    public Field(Class type, Serializable value) {
        this.type = type;
        this.value = value;
    }

    /** An actual field of the value's own type. */
    public Field(Serializable value) {
        // A null value throws NullPointerException here, so a formal needs one of the Class
        // constructors.
        this(value.getClass(), value);
    }

    /** A named actual field; the name lets the field be found, indexed and set by name. */
    public Field(String name, Serializable value) {
        this(value);
        // The name is set after the chained constructor has fixed the type from the value.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Sets the value; it must be of the field's type (null makes the field a formal).
     */
    public void setValue(Serializable value) throws TupleSpaceException {
        if (value != null && !type.isInstance(value))
            throw new TupleSpaceException("Value of " + value.getClass().getName()
                                          + " does not fit a field of " + type.getName());
        this.value = value;
    }

    /**
     * True when this field, taken as a template field, matches the field f of a tuple: f's type
     * must be this type or a subtype; an actual must equal f's value (arrays by content), a formal
     * matches any value.
     */
    public boolean matches(Field f) {
        // The template type may be a supertype: a Number formal matches an Integer field, but an
        // Integer template never matches a Number field.
        if (!type.isAssignableFrom(f.type))
            return false;
        // A formal matches both actual and formal fields, while an actual never matches a formal
        // field.
        if (value == null)
            return true;
        // deepEquals compares arrays by content, e.g. int[]{1,2} against another int[]{1,2} is
        // true.
        return Objects.deepEquals(value, f.value);
    }

    public String toString() {
        // A formal prints as its type in angle brackets, e.g. <java.lang.String>.
        String s = (value == null) ? "<" + type.getName() + ">" : String.valueOf(value);
        return (name == null) ? s : name + "=" + s;
    }
}
