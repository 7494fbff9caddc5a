package com.ibm.crypto.provider;

/** Marks a block cipher of this provider. */
interface BlockCipherSpec
{
}
