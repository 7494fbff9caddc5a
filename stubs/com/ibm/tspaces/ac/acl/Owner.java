// Stand-in for the removed JDK API java.security.acl (gone since JDK 14), same types and members;
// java.* packages cannot load from the class path, so the tuple space's ac files import it from here.
package com.ibm.tspaces.ac.acl;

import java.security.Principal;

/** Stand-in for java.security.acl.Owner: the owners of an access control list. */
public interface Owner {
    public boolean addOwner(Principal caller, Principal owner) throws NotOwnerException;

    public boolean deleteOwner(Principal caller, Principal owner) throws NotOwnerException, LastOwnerException;

    public boolean isOwner(Principal owner);
}
