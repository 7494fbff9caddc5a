/*
 * KrbException subtype that EType.getInstance throws in place of the platform's KdcErrException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class KdcErrException extends KrbException {
    public KdcErrException(String message, int errorCode) {
        super(message, errorCode);
    }
}
