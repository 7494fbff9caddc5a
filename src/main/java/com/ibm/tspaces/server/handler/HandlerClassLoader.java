/*
 * Loads handler classes from byte arrays passed to defineAClass, which keeps each defined class in
 * a name-keyed cache, so a repeated name returns the first definition. loadClass looks a name up
 * in three places in turn: the system class path, then that cache, then the classes this loader
 * has already loaded.
 */
package com.ibm.tspaces.server.handler;

import java.util.Hashtable;

class HandlerClassLoader extends ClassLoader {
    private Hashtable cache = new Hashtable();

    public HandlerClassLoader() {
    }


    public Class loadClass(String name, boolean resolve) throws
            ClassNotFoundException {
        Class c = null;
        try {
            c = findSystemClass(name);
        } catch (Exception ce) {
            ce.printStackTrace();
        }
        if (c == null) {
            c = (Class) cache.get(name);
        }
        if (c == null) {
            c = findLoadedClass(name);
        }
        // When all three lookups miss, this returns null instead of throwing
        // ClassNotFoundException.
        if (c == null) {
            return null;
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }

    public Class defineAClass(String name, byte[] data, int off, int len) throws
            TSHandlerException {
        try {
            if (cache.get(name) != null) {
                return (Class) cache.get(name);
            }
            Class c = defineClass(name, data, off, len);
            cache.put(name, c);
            return c;
        } catch (ClassFormatError e) {
            throw new TSHandlerException("DownHandler", name, e.getMessage());
        }
    }
}
