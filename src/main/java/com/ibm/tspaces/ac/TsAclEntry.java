package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The AclEntry class is used to represent an entry in the
 * access control list.
 */
public class TsAclEntry implements Serializable, AclEntry 
{
        static final long serialVersionUID = 2937209473626837070L;

	/**
	 * Set only once: setPrincipal will not replace a non-null principal.
	 */
	private Principal _User = null;
	private Vector    _Permissions = null;
	/**
	 * Only stored and reported here; checkPermission ignores it.
	 */
	private boolean   _Negative = false;

	/**
	 * Constructor for TsAclEntry.
	 */
	public TsAclEntry() {
	    // The principal is left null so setPrincipal can set it later.
	    _Permissions = new Vector(5);
	}

	/**
	 * Constructor for a single permission
	 * @param user the associated Principal
	 * @param p the permission associated with the user 
	 * @see Permission
	 */
	public TsAclEntry(Principal user, Permission p) {
	    _User = user;
	    _Permissions = new Vector(5);
	    _Permissions.addElement(p);
	}

	/**
	 * Constructor for an array of permissions
	 * @param user the associated Principal
	 * @param pArray the array of permissions associated with the user
	 * @see Permission
	 */
	public TsAclEntry(Principal user, Permission pArray[]) {
	    _User = user;
	    int l = pArray.length;
	    // Keeps the array order and any duplicates, unlike addPermission. A null array throws
	    // NullPointerException.
	    _Permissions = new Vector(l);
	    for (int i = 0; i < l; i++)
		_Permissions.addElement(pArray[i]);
	}

	/*****************************************
	 ***** Methods required by interface *****
	 *****************************************/

	/** 
     * set the associated Principal
     * If the Principal is already set, should return false
     * @return true if the principal is set successfully
     */
	public boolean setPrincipal(Principal user) {
	    if (_User != null)
		return false;
	    _User = user;
	    return true;
	}

	/**
	 * return the associated Principal
	 * @return the associated Principal
	 */
	public Principal getPrincipal() {
	    return _User;
	}

	/**
	 * Sets the Permissions as Negative
	 */
	public void setNegativePermissions() {
	    _Negative = true;
	}

	/**
	 * Checks if these are Negative Permissions
	 * @return returns true if this is a Negative permissions
	 */
	public boolean isNegative() {
	    return _Negative;
	}

	/**
	 * Adds the permission 
	 * @param permission the permission to add
	 * @return true if the permission is successfully added
	 * @see Permission
	 */
	public boolean addPermission(Permission permission) {
	    // Vector.contains uses equals, so TsPermission names differing only in case count as
	    // duplicates.
	    if (_Permissions.contains(permission))
		return false;
	    _Permissions.addElement(permission);
	    return true;
	}

	/**
	 * Removes the permission
	 * @param permission the permission to remove
	 * @return true if the permission is successfully removed
	 * @see Permission
	 */
	public boolean removePermission(Permission permission) {
	    // Returns true even when the permission was absent. Only the first equal element is
	    // removed.
	    _Permissions.removeElement(permission);
	    return true;
	}

	/**
	 * Checks the permissions for the given permission.
	 * @param permission the permission to check for in the ACL
	 * @return true if the permission is present false otherwise
	 * @see Permission
	 */
	public boolean checkPermission(Permission permission) {
	    // Matches by equals and ignores the negative flag.
	    return _Permissions.contains(permission);
	}

    /**
     * Gets an Enumeration through all permissions
     * @return Enumeration through the permissions that 
     * are associated with this Acl
     */
    public Enumeration permissions() {
	return _Permissions.elements();
    }

    /**
     * Provides a printable representation of this instance
     * @return printable representation of this instance
     */
    public String toString() {
	StringBuffer sb = new StringBuffer(100);
	sb.append("AclEntry: Principal=");
	if (_User != null)
	    sb.append(_User.getName());
	else
	    sb.append("null");
	sb.append("; Permissions=");
	if (isNegative())
	    sb.append(" ! ");
	sb.append(_Permissions);
	return sb.toString();
    }

    /**
     * creates a copy of this instance with the same principal and permissions
     * @return the new cloned instance
     */
    public Object clone() {
	// The new entry gets its own Vector but shares the principal and permission objects. The
	// negative flag is copied separately because the constructor does not set it.
	int n = _Permissions.size();
	Permission []parray = new Permission[n];
	Enumeration e = _Permissions.elements();
	for (int i = 0; i < n; i++)
	    parray[i] = (Permission) e.nextElement();
	TsAclEntry entry = new TsAclEntry(_User,parray); 
	entry._Negative = _Negative;
	return entry;
    }

}
