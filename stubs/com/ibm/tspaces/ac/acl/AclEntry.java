// Stand-in for the removed JDK API java.security.acl (gone since JDK 14), same types and members;
// java.* packages cannot load from the class path, so the tuple space's ac files import it from here.
package com.ibm.tspaces.ac.acl;

import java.security.Principal;
import java.util.Enumeration;

/** Stand-in for java.security.acl.AclEntry: the permissions of one principal, positive or negative. */
public interface AclEntry extends Cloneable {
    public boolean setPrincipal(Principal user);

    public Principal getPrincipal();

    public void setNegativePermissions();

    public boolean isNegative();

    public boolean addPermission(Permission permission);

    public boolean removePermission(Permission permission);

    public boolean checkPermission(Permission permission);

    public Enumeration permissions();

    public String toString();

    public Object clone();
}
