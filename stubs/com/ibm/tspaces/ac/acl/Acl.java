// Stand-in for the removed JDK API java.security.acl (gone since JDK 14), same types and members;
// java.* packages cannot load from the class path, so the tuple space's ac files import it from here.
package com.ibm.tspaces.ac.acl;

import java.security.Principal;
import java.util.Enumeration;

/** Stand-in for java.security.acl.Acl: a named list of entries that only its owners change. */
public interface Acl extends Owner {
    public void setName(Principal caller, String name) throws NotOwnerException;

    public String getName();

    public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    public boolean removeEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    public Enumeration getPermissions(Principal user);

    public Enumeration entries();

    public boolean checkPermission(Principal principal, Permission permission);

    public String toString();
}
