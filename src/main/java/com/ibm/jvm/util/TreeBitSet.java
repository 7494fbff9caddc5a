package com.ibm.jvm.util;

import java.util.Arrays;
import java.util.BitSet;
import java.util.NoSuchElementException;

/**
 * Sets of non-negative ints known by an int handle, so that a graph can keep
 * one set per vertex in an int array. Handle 0 is the empty set: set and or
 * return the handle to store back, which is a new one when they are given 0.
 * A set lives until it is freed.
 */
public class TreeBitSet
{
  // a set is kept as a sorted array while it is small, as a BitSet beyond that
  static final int SMALL = 32;

  /**
   * One set's members. A small set is a sorted small[0..count) with no duplicates; once it grows
   * past SMALL it is bits, and small is null.
   */
  static final class Members
  {
    int[] small = new int[2];
    int count;
    BitSet bits;

    void add(int e)
    {
      if (bits != null) {
        bits.set(e);
        return;
      }
      // When e is absent, binarySearch returns -(insertion point) - 1, so -3 means insert at 2.
      int i = Arrays.binarySearch(small, 0, count, e);
      if (i >= 0) return;
      // The 33rd distinct member moves the set to a BitSet, and it never goes back.
      if (count == SMALL) {
        bits = new BitSet();
        for (int j = 0; j < count; j++) bits.set(small[j]);
        bits.set(e);
        small = null;
        return;
      }
      i = -i - 1;
      // Capacity doubles: 2, 4, 8, 16, 32.
      if (count == small.length) small = Arrays.copyOf(small, count * 2);
      System.arraycopy(small, i, small, i + 1, count - i);
      small[i] = e;
      count++;
    }

    void or(Members other)
    {
      // Members are added one at a time, so this set may switch to a BitSet on the way.
      if (other.bits == null) {
        for (int j = 0; j < other.count; j++) add(other.small[j]);
        return;
      }
      if (bits == null) {
        // The BitSet is cloned so that two sets never share one.
        bits = (BitSet) other.bits.clone();
        for (int j = 0; j < count; j++) bits.set(small[j]);
        small = null;
        return;
      }
      bits.or(other.bits);
    }

    Members copy()
    {
      Members m = new Members();
      // Or-ing into an empty Members makes the copy, cloning a BitSet instead of sharing it.
      m.or(this);
      return m;
    }

    int size()
    {
      return bits != null ? bits.cardinality() : count;
    }

    // the member after e (or the first for e == -1), -1 when there is none
    int next(int e)
    {
      if (bits != null) return bits.nextSetBit(e + 1);
      // Searching for e + 1 finds either it or its insertion point, which is the first member
      // greater than e.
      int i = Arrays.binarySearch(small, 0, count, e + 1);
      if (i < 0) i = -i - 1;
      return i < count ? small[i] : -1;
    }

    long bytes()
    {
      // BitSet.size is in bits. A small set counts its whole capacity at 4 bytes per int.
      return bits != null ? bits.size() / 8 : 4 * small.length;
    }
  }

  static Members[] sets = new Members[1024];
  static IntegerStack freeHandles = new IntegerStack();
  /**
   * Handle 0 stands for the empty set, so numbering starts at 1.
   */
  static int nextHandle = 1;

  static synchronized int allocate(Members members)
  {
    int h;
    if (!freeHandles.empty()) {
      // Freed handles are handed out again before new ones.
      h = freeHandles.pop();
    } else {
      h = nextHandle++;
      // The table must have a slot for h, so it doubles: 1024 slots become 2048.
      if (h == sets.length) {
        Members[] n = new Members[h * 2];
        System.arraycopy(sets, 0, n, 0, h);
        sets = n;
      }
    }
    sets[h] = members;
    return h;
  }

  static synchronized Members members(int handle)
  {
    // Handle 0 gives a new empty Members on every call, so anything added to it is not kept.
    return handle == 0 ? new Members() : sets[handle];
  }

  /** Adds element to the set; returns the set's handle. */
  public static int set(int handle, int element)
  {
    if (handle == 0) {
      Members m = new Members();
      m.add(element);
      return allocate(m);
    }
    members(handle).add(element);
    return handle;
  }

  /** Adds the members of set other to set handle; returns its handle. */
  public static int or(int handle, int other)
  {
    if (other == 0) return handle;
    // The copy lets later changes to either set leave the other alone.
    if (handle == 0) return allocate(members(other).copy());
    members(handle).or(members(other));
    return handle;
  }

  /** Marks a set as complete, trimming its storage; returns its handle. */
  public static synchronized int close(int handle)
  {
    if (handle != 0) {
      Members m = sets[handle];
      if (m.bits != null) m.bits = (BitSet) m.bits.clone();
      else m.small = Arrays.copyOf(m.small, m.count);
    }
    return handle;
  }

  public static synchronized void free(int handle)
  {
    // Freeing 0 or an already freed handle does nothing, so no handle enters freeHandles twice.
    if (handle == 0 || sets[handle] == null) return;
    sets[handle] = null;
    freeHandles.push(handle);
  }

  public static int numberOfElements(int handle)
  {
    return members(handle).size();
  }

  /** The members in ascending order. */
  public static IntEnumeration elements(int handle)
  {
    final Members m = members(handle);
    return new IntEnumeration() {
      // a small set is walked by position, a large one by bit
      int position = 0;
      // For a large set, next is the upcoming member, or -1 when there is none.
      int next = m.bits != null ? m.bits.nextSetBit(0) : -1;

      public boolean hasMoreElements() {
        return m.bits != null ? next >= 0 : position < m.count;
      }

      public Object nextElement() {
        return new Integer(nextInt());
      }

      public int nextInt() {
        if (!hasMoreElements()) throw new NoSuchElementException();
        if (m.bits == null) return m.small[position++];
        int i = next;
        next = m.bits.nextSetBit(i + 1);
        return i;
      }

      public void reset() {
        position = 0;
        next = m.bits != null ? m.bits.nextSetBit(0) : -1;
      }
    };
  }

  /** The runs of consecutive members in ascending order, each as first and last member. */
  public static IntPairEnumeration intPairs(int handle)
  {
    final Members m = members(handle);
    return new IntPairEnumeration() {
      int next = m.next(-1);

      public boolean hasMoreElements() {
        return next >= 0;
      }

      public long nextIntPair() {
        if (next < 0) throw new NoSuchElementException();
        int first = next, last = next;
        while ((next = m.next(last)) == last + 1) last = next;
        // first goes in the high 32 bits and last in the low 32: the run 5..7 gives
        // 0x0000000500000007.
        return ((long) first << 32) | (last & 0xFFFFFFFFL);
      }
    };
  }

  /** Bytes held by the sets now in use. */
  public static synchronized long usage()
  {
    long bytes = 0;
    // Handles run from 1 to below nextHandle, and freed slots are null.
    for (int h = 1; h < nextHandle; h++) {
      if (sets[h] != null) bytes += sets[h].bytes();
    }
    return bytes;
  }

  /** Bytes of heap left for more sets. */
  public static long freeMemory()
  {
    Runtime r = Runtime.getRuntime();
    // Heap not yet claimed (maxMemory minus totalMemory) plus the free part of the claimed heap.
    return r.maxMemory() - r.totalMemory() + r.freeMemory();
  }
}
