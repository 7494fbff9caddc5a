package com.ibm.security.pkcs7;

/**
 * The content of a PKCS #7 ContentInfo, of the type that the ContentInfo names.
 */
public interface Content
{
}
