/*
 * A growable stack of ints: push doubles the backing array when it is full, and peek and pop throw
 * EmptyStackException when depth is zero.
 */
package com.ibm.jvm.util;

import java.util.EmptyStackException;

/**
 * A stack of ints.
 */
public class IntegerStack
{
  int[] data = new int[16];
  int depth;

  public int depth()
  {
    return depth;
  }

  public boolean empty()
  {
    return depth == 0;
  }

  public void push(int value)
  {
    if (depth == data.length) {
      // Doubling from the initial 16 slots keeps growth amortised constant per push.
      int[] n = new int[depth * 2];
      System.arraycopy(data, 0, n, 0, depth);
      data = n;
    }
    data[depth++] = value;
  }

  public int peek()
  {
    if (depth == 0) throw new EmptyStackException();
    return data[depth - 1];
  }

  public int pop()
  {
    int value = peek();
    // The popped slot is not cleared; depth alone marks the top.
    depth--;
    return value;
  }
}
