// Stand-in for the removed JDK API java.security.acl (gone since JDK 14), same types and members;
// java.* packages cannot load from the class path, so the tuple space's ac files import it from here.
package com.ibm.tspaces.ac.acl;

import java.security.Principal;
import java.util.Enumeration;

/** Stand-in for java.security.acl.Group: a principal with members. */
public interface Group extends Principal {
    public boolean addMember(Principal user);

    public boolean removeMember(Principal user);

    public boolean isMember(Principal member);

    public Enumeration members();
}
