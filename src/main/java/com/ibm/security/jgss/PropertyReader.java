package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug options, a system property, as a privileged action.
 */
class PropertyReader implements PrivilegedAction {
    public Object run() {
        // null when the property is not set.
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
