/*
 * Run as a privileged action, reads the principal, ticket and keys again through Krb5LoginModule's
 * static accessors and takes each out of the module's Subject.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Removes the login module's principal, ticket and keys from its Subject; true where all of them were there.
 */
class LogoutAction implements PrivilegedAction
{
    private final Krb5LoginModule module;

    LogoutAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        boolean removed = subject.getPrincipals().remove(Krb5LoginModule.getPrincipal(module));

        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        // &= keeps the result false once any removal finds nothing, yet every later removal still
        // runs.
        if (ticket != null)
            removed &= subject.getPrivateCredentials().remove(ticket);

        KerberosKey[] keys = Krb5LoginModule.getKeys(module);
        // A null key array removes nothing and leaves the result as the principal and ticket
        // removals set it.
        for (int i = 0; keys != null && i < keys.length; i++)
            removed &= subject.getPrivateCredentials().remove(keys[i]);
        return Boolean.valueOf(removed);
    }
}
