package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The options of a tuple space, given when it is created: one named field per option (e.g.
 * Persistence, TSDBTYPE, ResultOrderFIFO, IndexField, NoIndex, Unique).
 */
public class ConfigTuple extends SuperTuple {

    public ConfigTuple() {
        super();
    }

    /** Sets the option name to value, replacing the value it had. */
    public void setOption(String name, Serializable value) {
        // An existing option keeps its position and gets a new Field; a new option is appended.
        // The value must not be null.
        Field f = findField(name);
        if (f == null)
            add(name, value);
        else
            fields.setElementAt(new Field(name, value), fields.indexOf(f));
    }

    /** The option's Boolean value, or dflt when the option is not set. */
    public boolean getOptionBoolean(String name, boolean dflt) {
        Field f = findField(name);
        // A value of another type counts as unset and gives dflt.
        if (f == null || !(f.getValue() instanceof Boolean))
            return dflt;
        return ((Boolean) f.getValue()).booleanValue();
    }
}
