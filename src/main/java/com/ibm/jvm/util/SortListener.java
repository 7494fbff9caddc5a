package com.ibm.jvm.util;

/**
 * Told of every exchange that IntegerArray.sort makes, so that arrays kept
 * parallel to the sorted one can follow it.
 */
public interface SortListener
{
  /**
   * Elements i and j of the sorted array were exchanged; make the same exchange in any parallel
   * array.
   */
  void swap(int i, int j);
}
