package com.ibm.jvm.util;

import java.util.Enumeration;

/**
 * An enumeration of ints that can be rewound and walked again.
 */
public interface IntEnumeration extends Enumeration
{
  /**
   * Returns the next element as a primitive int.
   */
  int nextInt();

  /** Starts the enumeration again from its first element. */
  void reset();
}
