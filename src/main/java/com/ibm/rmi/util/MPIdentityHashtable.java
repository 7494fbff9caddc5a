package com.ibm.rmi.util;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A table keyed by object identity that many threads share. Besides the table's own
 * synchronization, a caller can hold the lock of one key across several calls (lock, then
 * unlock); keys share their lock with the others in the same stripe.
 */
public class MPIdentityHashtable
{
    private final IdentityHashMap map;
    private final ReentrantLock[] locks;

    public MPIdentityHashtable(int size)
    {
        map = new IdentityHashMap(size);
        // size must be positive. 0 makes lockOf divide by zero, and a negative size fails here.
        locks = new ReentrantLock[size];
        for (int i = 0; i < size; i++)
            locks[i] = new ReentrantLock();
    }

    private ReentrantLock lockOf(Object key)
    {
        // The mask clears the sign bit so the index is never negative. For example, an identity
        // hash of -7 gives 2147483641, and 2147483641 % 16 = 9.
        return locks[(System.identityHashCode(key) & 0x7fffffff) % locks.length];
    }

    /**
     * Stripe locks are apart from the table's monitor, so holding one does not block get or put.
     * Unlock must come on the same thread, once per lock.
     */
    public void lock(Object key)
    {
        lockOf(key).lock();
    }

    public void unlock(Object key)
    {
        lockOf(key).unlock();
    }

    public synchronized Object get(Object key)
    {
        return map.get(key);
    }

    public synchronized Object put(Object key, Object value)
    {
        return map.put(key, value);
    }

    public synchronized Object remove(Object key)
    {
        return map.remove(key);
    }

    /**
     * Whether the table holds this very object as a value.
     */
    public synchronized boolean contains(Object value)
    {
        // Values are compared by identity (==), not by equals.
        for (Iterator i = map.values().iterator(); i.hasNext();)
            if (i.next() == value)
                return true;
        return false;
    }

    public synchronized boolean isEmpty()
    {
        return map.isEmpty();
    }
}
