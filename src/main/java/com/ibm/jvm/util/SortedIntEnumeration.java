package com.ibm.jvm.util;

/**
 * Collects values with a key each; once sorted it gives the values back in
 * order of decreasing key.
 */
public class SortedIntEnumeration implements IntEnumeration
{
  IntegerArray values = new IntegerArray();
  IntegerArray keys = new IntegerArray();
  int next;

  public void add(int v, int key)
  {
    values.add(v);
    keys.add(key);
  }

  public void sort()
  {
    // Sorts by decreasing key and carries the values along, so each value stays paired with its
    // key.
    keys.reverseSort(values);
    next = 0;
  }

  public boolean hasMoreElements()
  {
    return next < values.size();
  }

  public Object nextElement()
  {
    return new Integer(nextInt());
  }

  public int nextInt()
  {
    return values.get(next++);
  }

  public void reset()
  {
    // Starts again from the first value without sorting again.
    next = 0;
  }
}
