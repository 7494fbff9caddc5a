package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The identity that the server gives each tuple it stores: a number unique within the server,
 * carried as its string form.
 */
public class TupleID implements Serializable {

    private String id;

    /**
     * Stored as its decimal string, so TupleID(42) equals TupleID("42") but not TupleID("042"),
     * though getUniqueID reads both as 42.
     */
    public TupleID(int uniqueID) {
        id = String.valueOf(uniqueID);
    }

    public TupleID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    /** The number of the ID; raises NumberFormatException for an ID that is not a number. */
    public int getUniqueID() {
        return Integer.parseInt(id);
    }

    /**
     * Equality and hash go by the string alone, so IDs built from an int and from its string form
     * are interchangeable as keys.
     */
    public boolean equals(Object o) {
        return (o instanceof TupleID) && id.equals(((TupleID) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
