package com.ibm.jvm;

import java.lang.reflect.Array;

/**
 * Array creation for the ORB: a new array, or a copy of part of an array at a new size.
 */
public final class ExtendedSystem
{
    private ExtendedSystem()
    {
    }

    /**
     * Returns a new array of the given component type and length. The object the array is made
     * for does not change where it is made.
     */
    public static Object newArray(Class componentType, int length, Object obj)
    {
        return Array.newInstance(componentType, length);
    }

    /**
     * Returns a new array of newSize elements of the component type of array, holding length
     * elements of array from index start at its front.
     */
    public static Object resizeArray(int newSize, Object array, int start, int length)
    {
        Object result = Array.newInstance(array.getClass().getComponentType(), newSize);
        System.arraycopy(array, start, result, 0, length);
        return result;
    }
}
