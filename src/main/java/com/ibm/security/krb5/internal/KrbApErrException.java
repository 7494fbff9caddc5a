/*
 * KrbException subtype that EType decryption throws in place of the platform's KrbApErrException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class KrbApErrException extends KrbException {
    public KrbApErrException(String message, int errorCode) {
        super(message, errorCode);
    }
}
