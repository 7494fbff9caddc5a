package com.ibm.jvm.dump.frame;

/**
 * Reads the storage of the process whose frames are walked.
 */
public abstract class TargetReader {

    /** Reads up to length bytes at address into buffer; returns the number read. */
    public abstract int readBytes(byte[] buffer, long address, int length);
}
