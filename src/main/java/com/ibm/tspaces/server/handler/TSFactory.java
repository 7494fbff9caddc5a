/*
 * Maps command strings to handler objects for one link in a chain of factories, where each factory
 * falls back to the next one when it has no suitable handler. Handlers are registered under a
 * command string in a shared table, either directly by subclasses or by loading a class from jar
 * bytes at run time. Lookups walk the chain recursively through nextFactory. Registering handlers
 * and renumbering the chain also write system tuples to the given tuple space as the "SuperUser"
 * client.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.SystemTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.TS;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This is the abstract class that is extended by classes that wish to be
 * used as factories.  These classes are linked into a list for each tuple
 * space.
 */
public abstract class TSFactory {

    protected TSFactory() {

    }

    /**
     * Next factory in the chain, or null at its end; setNextFactory allows it to be set only once.
     */
    protected TSFactory nextFactory = null;

    /**
     * Replaces any handler already stored for the same command string; as a Hashtable, the table
     * rejects a null command or handler.
     */
    protected final void handle(String cmdString, TSHandler handler) {
        handlerTable.put(cmdString, handler);
    }

    public TSHandler getHandler(String cmdString, SuperTuple argTuple) throws
            TSFactoryException {
        // This factory's handler is used only if its handles() check accepts the argument tuple;
        // otherwise the lookup moves on down the chain.
        TSHandler handler = (TSHandler) handlerTable.get(cmdString);
        if (handler != null && handler.handles(cmdString, argTuple)) {
            return handler;
        }
        handler = null;
        if (nextFactory != null) {
            // A lower factory either returns a handler or throws, so an unmatched command reports
            // the last factory's name rather than this one's.
            handler = nextFactory.getHandler(cmdString, argTuple);
        }
        if (handler != null) {
            return handler;
        }
        throw new TSFactoryException("TSFactoryNoHandler", getName(), cmdString);
    }

    class HandlerRecord implements Serializable {
        public String _handlerName;
        public byte[] _handlerByteCode;
        public String[] _supportNames;
        public byte[][] _supportByteCodes;

        public HandlerRecord(String handlerName, byte[] handlerByteCode,
                String[] supportNames, byte[][] supportByteCodes) {
            _handlerName = handlerName;
            _handlerByteCode = handlerByteCode;
            _supportNames = supportNames;
            _supportByteCodes = supportByteCodes;
        }
    }

    private Vector handlerRecs = new Vector();
    /**
     * Command string to TSHandler.
     */
    protected Hashtable handlerTable = new Hashtable();

    public static final Object instantiateClass(String name, byte[] jarFile)
    throws
            TSFactoryException {
        Class obClass = null;
        // A new loader per call, so the classes of each jar are defined apart from those of other
        // calls.
        HandlerClassLoader myClassLoader = new HandlerClassLoader();
        try {


            ZipInputStream zipFile = new ZipInputStream(
                    new ByteArrayInputStream(jarFile));
            String entryName = null;
            byte[] bytecode = null;
            ZipEntry entry = null;

            for (entry = zipFile.getNextEntry(); entry != null;
                    entry = zipFile.getNextEntry()) {
                // only class files are classes (no directory, no manifest)
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    entryName = entry.getName();
                    // For example, "com/acme/Foo.class" becomes "com/acme/Foo" here and
                    // "com.acme.Foo" after the slash translation.
                    entryName = entryName.substring(0, entryName.length() - ".class".length());

                    // Class.getName() uses '.' not '/', so we will translate.
                    entryName = entryName.replace('/', '.');
                    // the class bytes are the entry's contents
                    bytecode = zipFile.readAllBytes();
                    myClassLoader.defineAClass(entryName, bytecode, 0,
                            bytecode.length);
                }
                // Closes the current entry so that getNextEntry starts reading at the next one.
                zipFile.closeEntry();
            }

            // Every class entry has been defined before this point, so classes in the jar that
            // refer to each other are all in the loader.
            obClass = myClassLoader.loadClass(name, true);
            Object ob = null;
            // Needs an accessible no-argument constructor; any failure in reading, defining or
            // creating is wrapped as a TSCEHandlerCl exception.
            ob = (Object) obClass.newInstance();
            return ob;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            throw new TSFactoryException("TSCEHandlerCl", name, e.getMessage());
        }
    }

    public final void setNextFactory(TSFactory next) throws
            TSFactoryException {
        // Throws AlreadyNextFac on a second attempt.
        if (nextFactory != null) {
            throw new TSFactoryException("AlreadyNextFac", getName(),
                    nextFactory.getName(), next.getName());
        }
        nextFactory = next;
    }

    // Collects the handlers for cmdString from the rest of the chain,
    // followed by this factory's own handler.
    public Vector getLowerLevelHandlers(String cmdString, SuperTuple argTuple) {
        Vector others = null;
        if (nextFactory != null) {
            // Recursing first puts the handler of the deepest factory first and this factory's
            // handler last; unlike getHandler, no handles() check is made.
            others = nextFactory.getLowerLevelHandlers(cmdString, argTuple);
        } else {
            others = new Vector();
        }

        TSHandler myHandler = (TSHandler) handlerTable.get(cmdString);
        if (myHandler != null) {
            others.addElement(myHandler);
        }
        return others;
    }

    public final void updateFactoryInfo(int level, TS theTS) {
        try {
            // Replaces the FactoryInfo tuple recorded at level-1 with one at level. Called with 1
            // on the head, the head goes from 0 to 1 and the next factory from 1 to 2.
            theTS.command("Take", new SystemTuple("FactoryInfo", getName(),
                    new Integer(level - 1)), null, null, "SuperUser");
            theTS.command("Write", new SystemTuple("FactoryInfo", getName(),
                    new Integer(level)), null, null, "SuperUser");
        } catch (Exception e) {
            // A failed take or write is only printed, and the rest of the chain is still
            // renumbered.
            e.printStackTrace();
        }
        if (nextFactory != null) {
            nextFactory.updateFactoryInfo(level + 1, theTS);
        }
    }

    /**
     * By default any factory may attach.
     */
    public boolean canAttach(TSFactory who) {
        return true;
    }

    public abstract String getName();

    public Tuple addHandler(String handlerName, String handlerClassName, byte[]
            jarFile, TS theTS)
            throws TSFactoryException, LMAbortedException {
        Object handler =
                (Object) instantiateClass(handlerClassName, jarFile);
        // Throws ClassCastException if the loaded class is not a TSHandler. It is registered
        // before the HandlerData write, so it stays registered if that write fails.
        handle(handlerName, (TSHandler) handler);
        try {
            theTS.command("Write", new SystemTuple("HandlerData", handlerName,
                    getName()), null, null, "SuperUser");
            return new Tuple(handlerName);
        } catch (TupleSpaceException tse) {
            throw new TSFactoryException(tse.getMessage());
        }
    }

    public Enumeration getCommands() {
        // Only this factory's commands, not those further down the chain.
        return handlerTable.keys();
    }
}
