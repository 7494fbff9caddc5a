/*
 * Signals an invalid or unusual ASN.1 encoding by passing KerberosException a fixed message, run
 * through decodeString, along with the caller's numeric error code.
 */
package com.ibm.security.krb5;

/**
 * Represents errors for unusual or invalid ASN.1 encodings.
 */
public class Asn1Exception extends KrbException {
    
    /**
     * Constructs an Asn1Exception with the given error code.
     *
     * @param numericErrorCode the error code.
     */
    public Asn1Exception(int numericErrorCode) {

        // Every instance gets the same message; only the numeric code differs between instances.
        super(decodeString(""), numericErrorCode);
    }
    
      public static int mode;

 /**
  * This is the same position-modulo-5 XOR scheme with this class's own five keys; for example,
  * positions 1 and 6 both use 127.
  */
 private static String decodeString(String str) {
        char[] chArray = str.toCharArray();
        int arraylen = chArray.length;
        int counter = 0;
        do {
            int key;
            switch (counter % 5) {
            case 0:
                key = 25;
                break;
            case 1:
                key = 127;
                break;
            case 2:
                key = 34;
                break;
            case 3:
                key = 103;
                break;
            default:
                key = 82;
                break;
            }
            chArray[counter] = (char) (chArray[counter] ^ key);
            counter++;
        } while (counter < arraylen);
        return new String(chArray);
    }
}
