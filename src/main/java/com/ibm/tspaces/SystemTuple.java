package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The SystemTuple class defines a tuple to be used internal to the TupleSpaces system
 */
public final class SystemTuple extends SubclassableTuple {
    /**
     * Constructor for SystemTuple of 0 fields.
     **/
    public SystemTuple() {
        // Zero fields, so there is no TupleSpaceException to declare, unlike the other
        // constructors.
        super();
    }

    /**
     * Constructor for SystemTuple of 1 field.
     * @param field1 first element of tuple.
     **/
    public SystemTuple(Serializable field1) throws TupleSpaceException {
        super(field1);
    }

    /**
     * Constructor for SystemTuple of 2 elements.
     * @param field1 first element of tuple.
     * @param field2 second element of tuple.
     **/
    public SystemTuple(Serializable field1, Serializable field2) throws TupleSpaceException {
        super(field1,field2);
    }

    /**
     * Constructor for SystemTuple of 3 elements.
     * @param field1 first element of tuple.
     * @param field2 second element of tuple.
     * @param field3 third element of tuple.
     **/
    public SystemTuple(Serializable field1, Serializable field2,
                       Serializable field3) throws TupleSpaceException {
        super(field1,field2,field3);
    }


    /**
     * Constructor for SystemTuple of 4 elements.
     * @param field1 first element of tuple.
     * @param field2 second element of tuple.
     * @param field3 third element of tuple.
     * @param field4 fourth element of tuple.
     **/
    public SystemTuple(Serializable field1, Serializable field2,
                       Serializable field3, Serializable field4) throws TupleSpaceException {
        super(field1,field2,field3,field4);
    }

    /**
     * Constructor for SystemTuple of 5 elements.
     * @param field1 first element of tuple.
     * @param field2 second element of tuple.
     * @param field3 third element of tuple.
     * @param field4 fourth element of tuple.
     * @param field5 fifth element of tuple.
     **/
    public SystemTuple(Serializable field1, Serializable field2,
                       Serializable field3, Serializable field4,
                       Serializable field5) throws TupleSpaceException {
        super(field1,field2,field3,field4,field5);
    }


        // Used to find a Handler
    final static int KEY_FIELD = 0;
    /**
     * Field 0 (KEY_FIELD) of every handler tuple holds this string, so a template with it in field
     * 0 matches only handler tuples.
     */
    final static String HANDLER_KEY = "HandlerKey";

    /**
     * Fields are, in order, the handler key, the tuplespace name and the handler type. A template
     * for a handler must use the same order, with the key at KEY_FIELD.
     */
    static SystemTuple createHandlerTuple(String tsName, String handlerType)
            throws TupleSpaceException {
        return new SystemTuple(HANDLER_KEY,tsName,handlerType);
    }


}
