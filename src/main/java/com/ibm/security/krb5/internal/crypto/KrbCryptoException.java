/*
 * KrbException subtype rethrown for the platform's crypto failures, and by KrbAsReq for
 * bad-integrity replies.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
    public KrbCryptoException(String message, int errorCode) {
        super(message, errorCode);
    }
}
