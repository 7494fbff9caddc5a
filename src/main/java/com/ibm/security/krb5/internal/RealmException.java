/*
 * KrbException subtype rethrown for the platform's RealmException by principal-name, credential
 * and key-table code.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class RealmException extends KrbException {
    public RealmException(String message, int errorCode) {
        super(message, errorCode);
    }
}
