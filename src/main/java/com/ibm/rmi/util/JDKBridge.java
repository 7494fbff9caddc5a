package com.ibm.rmi.util;

import java.net.MalformedURLException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

/**
 * The ORB's ties to the JDK's own RMI: JRMP stubs and export, class annotations (codebases) and
 * class loading from a codebase.
 */
public final class JDKBridge
{
    private JDKBridge()
    {
    }

    public static Remote getJRMPStub(Remote obj) throws NoSuchObjectException
    {
        // Throws NoSuchObjectException when obj is not exported over JRMP.
        return RemoteObject.toStub(obj);
    }

    public static void unexportJRMP(Remote obj) throws NoSuchObjectException
    {
        // true unexports the object even while calls to it are still running.
        UnicastRemoteObject.unexportObject(obj, true);
    }

    /**
     * The codebase URLs of a class as RMI annotates it, or null.
     */
    public static String getCodebase(Class clazz)
    {
        return clazz == null ? null : RMIClassLoader.getClassAnnotation(clazz);
    }

    /**
     * Loads a class from the given loader (else the thread's context loader), and failing that
     * from the remote codebase when there is one.
     */
    public static Class loadClass(String className, String remoteCodebase, ClassLoader loader)
        throws ClassNotFoundException
    {
        // The context loader may itself be null; Class.forName then uses the bootstrap loader.
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        try
        {
            // false: the class is loaded but not initialized.
            return Class.forName(className, false, loader);
        }
        catch (ClassNotFoundException e)
        {
            // Without a codebase, the local failure is rethrown as it is.
            if (remoteCodebase == null)
                throw e;
            try
            {
                return RMIClassLoader.loadClass(remoteCodebase, className, loader);
            }
            catch (MalformedURLException badCodebase)
            {
                // A malformed codebase is reported as the class not being found, with the URL
                // error as its cause.
                throw new ClassNotFoundException(className, badCodebase);
            }
        }
    }
}
