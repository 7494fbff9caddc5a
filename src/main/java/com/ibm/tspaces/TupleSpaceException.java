package com.ibm.tspaces;

/**
 * The checked exception of the tuple space: raised by the client, the server and the model
 * classes when an operation can not be done.
 */
public class TupleSpaceException extends Exception {

    public TupleSpaceException(String msg) {
        super(msg);
    }

    /**
     * Gives the parameters of a keyed message ready for MessageFormat: a null array becomes an
     * empty one and a null parameter an empty string.
     */
    public static Object[] removeNulls(Object[] params) {
        // MessageFormat prints "null" for a null argument; a fresh array is returned with "" in
        // its place, e.g. {null, 3} gives {"", 3}.
        if (params == null)
            return new Object[0];
        Object[] result = new Object[params.length];
        for (int i = 0; i < params.length; i++)
            result[i] = (params[i] == null) ? "" : params[i];
        return result;
    }
}
