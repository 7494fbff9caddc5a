package com.ibm.jvm;

import java.lang.reflect.Array;

/**
 * Array creation for the ORB.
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
        // A null type or a negative length throws, as Array.newInstance does.
        return Array.newInstance(componentType, length);
    }
}
