/*
 * Keeps an in-memory map from class name to class bytes, filled from a tuple space whose tuples
 * pair a String name with a byte array. run waits for the server, registers this object for Write
 * events on that space, and then copies every tuple already present; call adds each newly written
 * tuple. loadClassBytes answers only from the map, so a class is found only after run or call has
 * stored it. oldloadClassBytes queries the space directly instead.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.util.Enumeration;
import java.util.Hashtable;

/////////////////////////////////////////////////////////////////////////
// TSClassLoaderTS is a Runnable class and a TS Call Back.
// It collects bytecoded classes from the given Tuple Space
// (by default "classes") and holds them by class name.
/////////////////////////////////////////////////////////////////////////
public class TSClassLoaderTS implements Runnable, Callback
{
    String _tsName = "classes";
    TupleSpace _ts = null;
    /**
     * A Hashtable, whose synchronized methods let the event callback thread and callers of
     * loadClassBytes share it. A name written twice keeps the bytes seen last.
     */
    Hashtable _classes = new Hashtable();

    ////////////////////// 
    // Constructor
    //////////////////////
    public TSClassLoaderTS(String tsName_)
    {
        try
        {
            _tsName = tsName_;
            System.out.println("TSClassLoaderTS for " + _tsName);
        }
        catch (Exception e)
        {
            System.out.println("TSClassLoaderTS failed to access Space " + _tsName);
            e.printStackTrace();
        }
    }

    ////////////////////// 
    // RUN
    ////////////////////// 
    public void run()
    {
        try
        {
            // Polls once a second until TSServer.getRef returns non-null; the tuple space is not
            // opened before that.
            do
            {
                System.out.println("TSClassLoaderTS.run() waiting to start");
                Thread.sleep(1000);
            }
            while (TSServer.getRef() == null);
            System.out.println("TSClassLoaderTS.run() for " + _tsName);
            _ts = new TupleSpace(_tsName);

            // register event on "Write" so that all classes written to this Tuple Space
            // will come here.
            Tuple template = new Tuple(new Field(String.class), new Field(byte[].class));

            // Registering before the scan means a tuple written in between still reaches call. A
            // tuple seen by both paths just overwrites the same key.
            _ts.eventRegister("Write", template, this, true);

            // also get all the existing classes in the Tuple Space
            Tuple classes = _ts.scan(template);
            // The scan result is a single tuple whose fields each hold one matching tuple, so each
            // element is unwrapped twice to reach the name and the bytes.
            Enumeration e = classes.fields();

            while (e.hasMoreElements())
            {
                Field f = (Field)e.nextElement();
                Tuple tuple = (Tuple)f.getValue();
                String classname = (String)tuple.getField(0).getValue();
                byte[] bytes = (byte[])tuple.getField(1).getValue();

                _classes.put(classname, bytes);
            }
        }
        catch (Exception e)
        {
            System.out.println("TSClassLoaderTS failed to access Space " + _tsName);
            e.printStackTrace();
        }
    }

    ////////////////////// 
    // CALL BACK
    ////////////////////// 
    public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple, boolean isException)
    {
        System.out.println("TSClassLoaderTS.call: " + eventName + ";" + tuple);

        try
        {
            if (!isException)
            {
                String classname = (String)tuple.getField(0).getValue();
                byte[] bytes = (byte[])tuple.getField(1).getValue();

                // Hashtable rejects null keys and values, so a tuple with a null name or body
                // throws here, and the catch below only prints it.
                _classes.put(classname, bytes);
            }
            else
            {
                System.out.println("TSClassLoaderTS.call recieved Exception");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public byte[] loadClassBytes(String className)
    {
        System.out.println("loadClassBytes: className=" + className);

        // Returns null both for an unknown name and for one requested before run or call has
        // stored it.
        byte[] result = (byte[])_classes.get(className);

        if (result == null)
        {
            System.out.println("TSClassLoaderTS.loadClassBytes: Class " +
                               className + " not found");
        }

        return result;
    }

    public byte[] oldloadClassBytes(String className)
    {
        System.out.println("loadClassBytes: className=" + className);

        try
        {
            // _ts stays null until run has opened the space, so calls made earlier return null
            // without touching it.
            if (_ts == null)
            {
                return null;
            }

            SuperTuple tuple = null;
            // The template fixes the first field to the class name and matches any byte array in
            // the second.
            Tuple template = new Tuple(className, new Field(byte[].class));

            tuple = _ts.read(template);
            System.out.println("loadClassBytes: tuple=" + tuple);

            if (tuple == null)
            {
                return null;
            }
            else
            {
                byte[] result = (byte[])tuple.getField(1).getValue();

                return result;
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
            e.printStackTrace();

            return null;
        }
    }
}
