/*
 * Run as a privileged action, reads the principal, ticket and keys through Krb5LoginModule's
 * static accessors and adds them to the Subject that the module holds, returning null.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Adds the login module's principal, ticket and keys to its Subject.
 */
class CommitAction implements PrivilegedExceptionAction
{
    private final Krb5LoginModule module;

    CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        subject.getPrincipals().add(Krb5LoginModule.getPrincipal(module));

        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        // A missing ticket is skipped rather than added as null.
        if (ticket != null)
            subject.getPrivateCredentials().add(ticket);

        KerberosKey[] keys = Krb5LoginModule.getKeys(module);
        // The null check sits in the loop condition, so a null key array adds nothing.
        for (int i = 0; keys != null && i < keys.length; i++)
            subject.getPrivateCredentials().add(keys[i]);
        return null;
    }
}
