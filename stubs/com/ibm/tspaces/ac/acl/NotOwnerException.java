// Stand-in for the removed JDK API java.security.acl (gone since JDK 14), same types and members;
// java.* packages cannot load from the class path, so the tuple space's ac files import it from here.
package com.ibm.tspaces.ac.acl;

/** Stand-in for java.security.acl.NotOwnerException. */
public class NotOwnerException extends Exception {
    public NotOwnerException() {
    }
}
