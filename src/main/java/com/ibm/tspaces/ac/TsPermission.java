package com.ibm.tspaces.ac;

import java.io.Serializable;
import com.ibm.tspaces.ac.acl.Permission;

/**
 * The TsPermission class implements the Permission interface
 * by just using a string to represent the value.
 */
public class TsPermission implements Permission, Serializable 
{
        static final long serialVersionUID = -6820254394819214155L;
    String _Permission = null;

    /**
     * Constructor for a named permission
     * @param p the name of the permission
     */
    public TsPermission(String p) {
	_Permission = p;
    }
    /**
     * The equals condition for just strings
     * @param another the permission to compare against
     * @return returns true if permissions are equal
     * @see Permission
     */
    public boolean equals(Object another) {
	// Only another TsPermission can be equal.
	if( another == null ||
	    ! (another instanceof TsPermission))
	    return false;
	// toString returns the other permission's name, so "READ" equals P_READ.
	return _Permission.equalsIgnoreCase(another.toString());
    }

    /**
     * Returns the printable representation of this class
     * @return the printable representation of this class
     */
    public String toString() {
	return _Permission;
    }
}
