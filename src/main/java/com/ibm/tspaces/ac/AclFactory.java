package com.ibm.tspaces.ac;

import com.ibm.tspaces.server.TSServer;

import java.security.Principal;
import com.ibm.tspaces.ac.acl.Acl;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.NotOwnerException;
import com.ibm.tspaces.ac.acl.Permission;

/**
 * Contains methods used to construct aspects of the
 * Access Control system.
 */

public class AclFactory
{
    /**
     * Shared permission constants. P_RW, P_RWC and P_ALL each add one permission to the one
     * before. TsPermission compares names ignoring case, so a new TsPermission("read") matches
     * P_READ.
     */
    public interface DefaultPermissions {
        static final Permission P_READ = new TsPermission("Read");
        static final Permission P_WRITE = new TsPermission("Write");
        static final Permission P_CREATE = new TsPermission("Create");
        static final Permission P_ADMIN = new TsPermission("Admin");
	static final Permission[] P_RW = { P_READ, P_WRITE };
	static final Permission[] P_RWC = { P_READ, P_WRITE, P_CREATE };
	static final Permission[] P_ALL = { P_READ, P_WRITE, P_CREATE, P_ADMIN };
    }

    /**
     * Stored only through setAclDBase. getPrincipal below asks the server's database, not this
     * field.
     */
    private static TsAclDBase          _AclDBase = null;

    /**
     * Sets the access control database to be used.
     * @param aclDB the access control db instance
     */
    public static void setAclDBase(TsAclDBase aclDB) {
        _AclDBase = aclDB;
        return;
    }

    /**
     * Creates a new Acl instance
     * @param name the name of this Acl
     * @param owner the Principal of the Acl owner
     */
    public static Acl createAcl(String name, Principal owner) {
	return new TsAcl(name,owner);
    }

    /**
     * Builds a new principal from the string; it does not look one up in the database.
     */
    public static Acl createAcl(String name, String ownerStr) {
	Principal owner = createPrincipal(ownerStr);
	return new TsAcl(name,owner);
    }

    /**
     * The owner is the caller passed to addEntry. The entry grants pArray to user, who need not be
     * the owner. A NotOwnerException is caught and the acl is returned without that entry.
     */
    public static Acl createAcl(String name, Principal owner, Principal user, 
				    Permission[] pArray)
    {
	Acl acl = new TsAcl(name,owner);
	try {
	    acl.addEntry(owner, new TsAclEntry(user,pArray));
	} catch( NotOwnerException nox) {
	}
	return acl;
    }

    /**
     * Entries are added in array order by the owner. An empty array gives an acl with no entries.
     * A null array throws NullPointerException.
     */
    public static Acl createAcl(String name, Principal owner, AclEntry array[]) {
	Acl acl = new TsAcl(name,owner);
	try {
	    for (int i = 0; i < array.length; i++) {
		acl.addEntry(owner,array[i]);
	    }
	} catch( NotOwnerException nox) {
	}
	return acl;
    }

    /**
     * Same as above, but the owner principal is built from the string.
     */
    public static Acl createAcl(String name, String ownerStr, AclEntry array[]) {
	Principal owner = new TsPrincipal(ownerStr);
	Acl acl = new TsAcl(name,owner);
	try {
	    for (int i = 0; i < array.length; i++) {
		acl.addEntry(owner,array[i]);
	    }
	} catch( NotOwnerException nox) {
	}
	return acl;
    }

    /**
     * Both principals are built fresh from their strings, so none comes from the database.
     */
    public static Acl createAcl(String name, String ownerStr, String userStr, Permission[] pArray) 
    {
	Principal owner = new TsPrincipal(ownerStr);
	Principal user = new TsPrincipal(userStr);
	Acl acl = new TsAcl(name,owner);
	try {
	    acl.addEntry(owner, new TsAclEntry(user,pArray));
	} catch( NotOwnerException nox) {
	}
	return acl;
    }

    /**
     * Creates a new AclEntry
     * @param user the Principal of the user
     * @param p the Permission to associate with this user
     * @return the created AclEntry instance
     */
    public static AclEntry createAclEntry(Principal user, Permission p) {
	return new TsAclEntry(user,p);
    }
    public static AclEntry createAclEntry(String userStr, Permission p) {
	return new TsAclEntry(new TsPrincipal(userStr),p);
    }
    /**
     * Creates a new AclEntry
     * @param user the Principal of the user
     * @param pArray the array of Permissions to associate with this user
     * @return the created AclEntry instance
     */
    public static AclEntry createAclEntry(Principal user, Permission[] pArray) {
	return new TsAclEntry(user,pArray);
    }
    public static AclEntry createAclEntry(String user, Permission[] pArray) {
	return new TsAclEntry(new TsPrincipal(user),pArray);
    }

    /**
     * Creates a new Principal
     * @param name the user identifier of the principal
     * @return the new Principal instance
     */
    public static Principal createPrincipal(String name) {
	return new TsPrincipal(name);
    }

    /**
     * Retrieves a Principal with this name from the access control database
     * @param name the user identifier
     * @return the associated Principal or null if does not exist
     */
    public static Principal getPrincipal(String name) {
	// Works only inside a running server, through TSServer. Unknown names give null.
	return TSServer.getRef().getAclDBase().getPrincipal(name);
    }

    /**
     * Creates a new Permission
     * @param type the user given name of Permission
     * @return the new Permission instance
     */
    public static Permission createPermission(String type) {
	return new TsPermission(type);
    }

}
