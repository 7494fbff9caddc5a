package com.ibm.crypto.provider;

/** Marks a key agreement of this provider. */
interface KeyAgreementTag
{
}
