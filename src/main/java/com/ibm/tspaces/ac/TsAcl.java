package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Group;
import com.ibm.tspaces.ac.acl.LastOwnerException;
import com.ibm.tspaces.ac.acl.NotOwnerException;
import com.ibm.tspaces.ac.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The access control list of a space: a named list of AclEntry that only
 * its owners may change.  A principal's permissions are those of the groups
 * it belongs to, then those of its own entries: a negative entry takes
 * permissions away, a positive entry grants them, and the individual
 * entries override the group entries.
 */
public class TsAcl implements Acl, Serializable 
{
	private String _Name = null;
	private Vector _Owners = null;
	private Vector _Entries = null;

	/**
	 * Constructor for an empty Acl
	 * @param name the name of this Acl
	 * @param owner the first owner
	 */
	public TsAcl(String name, Principal owner) {
	    _Name = name;
	    _Owners = new Vector(2);
	    _Owners.addElement(owner);
	    _Entries = new Vector(10);
	}

	public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException {
	    checkOwner(caller);
	    // A principal already an owner is not added twice; the answer is false.
	    if (_Owners.contains(owner))
		return false;
	    _Owners.addElement(owner);
	    return true;
	}

	public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException {
	    checkOwner(caller);
	    // With owners {A}, deleteOwner(A, A) throws, while deleteOwner(A, B) just answers false.
	    if (_Owners.size() == 1 && _Owners.contains(owner))
		throw new LastOwnerException();
	    return _Owners.removeElement(owner);
	}

	public boolean isOwner(Principal owner) {
	    return _Owners.contains(owner);
	}

	public void setName(Principal caller, String name) throws NotOwnerException {
	    checkOwner(caller);
	    _Name = name;
	}

	public String getName() {
	    return _Name;
	}

	/**
	 * Adds an entry; a principal has at most one positive and one negative entry
	 * @return false if the principal already has an entry of that kind
	 */
	public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException {
	    checkOwner(caller);
	    Enumeration e = _Entries.elements();
	    while (e.hasMoreElements()) {
		AclEntry old = (AclEntry) e.nextElement();
		// Entries of the same principal are told apart only by sign, so each principal has at most
		// one positive and one negative entry.
		if (old.isNegative() == entry.isNegative() &&
		    old.getPrincipal().equals(entry.getPrincipal()))
		    return false;
	    }
	    _Entries.addElement(entry);
	    return true;
	}

	public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException {
	    checkOwner(caller);
	    return _Entries.removeElement(entry);
	}

	/**
	 * @return the permissions the user has from this Acl
	 */
	public Enumeration getPermissions(Principal user) {
	    Vector groupPos = new Vector(), groupNeg = new Vector();
	    Vector userPos = new Vector(), userNeg = new Vector();
	    Enumeration e = _Entries.elements();
	    while (e.hasMoreElements()) {
		AclEntry entry = (AclEntry) e.nextElement();
		Principal p = entry.getPrincipal();
		// A principal's own entries are checked before group membership; entries of other
		// principals and of groups it is not in are ignored.
		if (p.equals(user))
		    collect(entry, entry.isNegative() ? userNeg : userPos);
		else if (p instanceof Group && ((Group) p).isMember(user))
		    collect(entry, entry.isNegative() ? groupNeg : groupPos);
	    }
	    Vector result = new Vector();
	    // A group grant survives only if neither a group nor an individual negative entry takes it
	    // away.
	    e = groupPos.elements();
	    while (e.hasMoreElements()) {
		Permission p = (Permission) e.nextElement();
		if (!groupNeg.contains(p) && !userNeg.contains(p))
		    result.addElement(p);
	    }
	    // Individual grants are added even when a group entry denied them; e.g. a group grants
	    // Read and denies Write, the user's entry grants Write: the result is Read and Write.
	    e = userPos.elements();
	    while (e.hasMoreElements()) {
		Permission p = (Permission) e.nextElement();
		if (!userNeg.contains(p) && !result.contains(p))
		    result.addElement(p);
	    }
	    return result.elements();
	}

	public Enumeration entries() {
	    return _Entries.elements();
	}

	public boolean checkPermission(Principal principal, Permission permission) {
	    // Permissions are compared with equals, so a permission object only has to be equal, not
	    // the same instance.
	    Enumeration e = getPermissions(principal);
	    while (e.hasMoreElements()) {
		if (permission.equals(e.nextElement()))
		    return true;
	    }
	    return false;
	}

	public String toString() {
	    StringBuffer sb = new StringBuffer(200);
	    sb.append("Acl: " + _Name + "; Owners=" + _Owners);
	    Enumeration e = _Entries.elements();
	    while (e.hasMoreElements())
		sb.append("\n  " + e.nextElement());
	    return sb.toString();
	}

	private void checkOwner(Principal caller) throws NotOwnerException {
	    if (!isOwner(caller))
		throw new NotOwnerException();
	}

	/**
	 * Each vector lists a permission only once, whatever the number of entries that grant or deny
	 * it.
	 */
	private static void collect(AclEntry entry, Vector v) {
	    Enumeration e = entry.permissions();
	    while (e.hasMoreElements()) {
		Object p = e.nextElement();
		if (!v.contains(p))
		    v.addElement(p);
	    }
	}
}
