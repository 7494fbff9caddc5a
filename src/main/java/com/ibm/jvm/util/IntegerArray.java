package com.ibm.jvm.util;

import java.io.Serializable;

/**
 * A growable array of ints. Sorting reports each exchange to a SortListener
 * (or applies it to a parallel IntegerArray); indexOf uses a binary search
 * while the array is known to be in ascending order.
 */
public class IntegerArray implements Serializable
{
  int[] data;
  int size;
  /**
   * True while data is known to be in ascending order; an empty array counts as sorted.
   */
  boolean sorted = true;

  public IntegerArray()
  {
    data = new int[16];
  }

  /**
   * An array of the given size with every element set to value.
   */
  public IntegerArray(int size, int value)
  {
    // At least 16, so the doubling in add never starts from an empty array.
    data = new int[Math.max(size, 16)];
    this.size = size;
    putAll(value);
  }

  public int size()
  {
    return size;
  }

  public int get(int i)
  {
    // Only the upper bound is tested here; the array access itself rejects a negative i.
    if (i >= size) throw new ArrayIndexOutOfBoundsException(i);
    return data[i];
  }

  public void put(int i, int value)
  {
    if (i >= size) throw new ArrayIndexOutOfBoundsException(i);
    data[i] = value;
    // Any put clears sorted, even one that keeps the order, so indexOf then falls back to a linear
    // scan.
    sorted = false;
  }

  public void putAll(int value)
  {
    java.util.Arrays.fill(data, 0, size, value);
    // An array whose elements are all equal counts as ascending.
    sorted = true;
  }

  public void add(int value)
  {
    if (size == data.length) {
      int[] n = new int[size * 2];
      System.arraycopy(data, 0, n, 0, size);
      data = n;
    }
    // sorted stays true only while each value added is at least the one before it; for example,
    // adding 3 after 5 clears it.
    if (size > 0 && data[size - 1] > value) sorted = false;
    data[size++] = value;
  }

  public void add(Integer value)
  {
    add(value.intValue());
  }

  public int[] toArray()
  {
    int[] a = new int[size];
    System.arraycopy(data, 0, a, 0, size);
    return a;
  }

  public void swap(int i, int j)
  {
    int t = data[i];
    data[i] = data[j];
    data[j] = t;
    sorted = false;
  }

  public int indexOf(int value)
  {
    return indexOf(value, 0);
  }

  /**
   * @param hint where the value is expected; the search starts there
   * @return the index of value, or -1 if it is not in the array
   */
  public int indexOf(int value, int hint)
  {
    if (sorted) {
      int lo = 0, hi = size - 1;
      while (lo <= hi) {
        // The unsigned shift keeps the midpoint correct even when lo + hi overflows.
        int mid = (lo + hi) >>> 1;
        if (data[mid] < value) lo = mid + 1;
        else if (data[mid] > value) hi = mid - 1;
        else return mid;
      }
      return -1;
    }
    // An out-of-range hint is treated as 0. The scan runs from hint to the end, then wraps round
    // to the start.
    if (hint < 0 || hint >= size) hint = 0;
    for (int i = hint; i < size; i++)
      if (data[i] == value) return i;
    for (int i = 0; i < hint; i++)
      if (data[i] == value) return i;
    return -1;
  }

  public void sort()
  {
    sort((SortListener)null);
  }

  /** Sorts ascending and makes the same exchanges in other. */
  public void sort(IntegerArray other)
  {
    sort(listener(other));
  }

  public void sort(SortListener listener)
  {
    quicksort(0, size - 1, listener, false);
    sorted = true;
  }

  public void reverseSort(IntegerArray other)
  {
    reverseSort(listener(other));
  }

  /** Sorts descending, telling listener of each exchange. */
  public void reverseSort(SortListener listener)
  {
    quicksort(0, size - 1, listener, true);
    // Binary search expects ascending order, so after a descending sort only arrays of 0 or 1
    // element stay marked sorted.
    sorted = size < 2;
  }

  static SortListener listener(final IntegerArray other)
  {
    return new SortListener() {
      public void swap(int i, int j) {
        other.swap(i, j);
      }
    };
  }

  void exchange(int i, int j, SortListener listener)
  {
    // An exchange of an element with itself is not reported to the listener.
    if (i == j) return;
    int t = data[i];
    data[i] = data[j];
    data[j] = t;
    if (listener != null) listener.swap(i, j);
  }

  void quicksort(int lo, int hi, SortListener listener, boolean reverse)
  {
    while (lo < hi) {
      int pivot = data[(lo + hi) >>> 1];
      int i = lo - 1, j = hi + 1;
      for (;;) {
        // Hoare partition: the pivot value stops both scans, so i and j never leave lo..hi.
        do i++; while (reverse ? data[i] > pivot : data[i] < pivot);
        do j--; while (reverse ? data[j] < pivot : data[j] > pivot);
        if (i >= j) break;
        exchange(i, j, listener);
      }
      // recurse into the smaller part, loop on the larger
      if (j - lo < hi - j) {
        quicksort(lo, j, listener, reverse);
        lo = j + 1;
      } else {
        quicksort(j + 1, hi, listener, reverse);
        // hi becomes j, not j - 1, because with Hoare partitioning j itself belongs to the left
        // part.
        hi = j;
      }
    }
  }
}
