package com.ibm.jvm.util;

/**
 * An enumeration of pairs of ints, each packed in a long: the first in the
 * high 32 bits, the second in the low 32 bits.
 */
public interface IntPairEnumeration
{
  boolean hasMoreElements();

  /**
   * Unpack the pair with (int)(p >>> 32) for the first int and (int)p for the second.
   */
  long nextIntPair();
}
