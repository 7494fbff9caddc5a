package com.ibm.tspaces.server.handler;

import java.io.Serializable;

/**
 * A right that a command needs.  Its name is the name of the permission
 * that the caller must hold in the space's access control list.
 */
public class AccessAttribute implements Serializable {
    /**
     * No equals is defined: two instances with one name differ unless they are compared by
     * getName.
     */
    public static final AccessAttribute _READ_ATTRIBUTE = new AccessAttribute("Read");
    public static final AccessAttribute _WRITE_ATTRIBUTE = new AccessAttribute("Write");
    public static final AccessAttribute _CREATE_ATTRIBUTE = new AccessAttribute("Create");
    public static final AccessAttribute _ADMIN_ATTRIBUTE = new AccessAttribute("Admin");

    private String _name;

    public AccessAttribute(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        return _name;
    }
}
