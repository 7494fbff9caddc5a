/*
 * Seeds the OnDemand space on localhost with three VideoSource tuples, then starts a thread that
 * starts a polling thread and waits on it. The poller rescans the space for VideoSource tuples
 * every 500 ms, forever, reading the String in field 1 of each match. Scan errors are printed and
 * the loop keeps going.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;

class ExampleCPU extends Thread
{

    public static void main(String[] arg)
    {
	setup_tuple_stuff(arg);
	System.err.println("set up tuple space stuff");

        ExampleCPU cpu = new ExampleCPU();

	cpu.start();

	System.err.println("started first thread");
    }

    public void run()
    {
	PollingThread poller = new PollingThread();
	poller.start();
	System.err.println("started polling thread");

	// wait for the polling thread to finish
	try
	{
	    // join does not return in normal operation, because the poller loops without end.
	    poller.join();
	}
	catch (Exception e) {}

    }

    private class PollingThread extends Thread
    {
	public void run()
	{
	    TupleSpace ts; // always listen to the same ts
	    
	    try
	    {
		ts = new TupleSpace("OnDemand", "localhost");
	    }
	    catch(TupleSpaceException e)
	    {
		// If the connection fails, the poller prints the error and returns, which ends the thread.
		System.err.println("error getting new TupleSpace in run");
		System.err.println(e.getMessage());
		return;
	    }

	    while (true)
		{
		    try
		    {
			Tuple template = new Tuple("VideoSource",
						   new Field(java.lang.String.class));

			// The code treats each field of the scan result as holding one matching tuple.
			Tuple tuple_set = ts.scan(template);
			if (tuple_set != null)
			    {
				for (Enumeration e = tuple_set.fields();
				     e.hasMoreElements();    )
				    {			
					java.lang.Object c = e.nextElement();
					
					// WARNING: the field we want is
					// itself a tuple
					Field f = (Field)c;
					Tuple tuple = (Tuple)f.getValue();

					String id = 
					    (java.lang.String)
					    tuple.getField(1).getValue();
					
				    }
			    }
			
		    }
		    catch (TupleSpaceException e)
		    {
			System.err.println("error getting stuff " +
					   "from tuple space");
			System.err.println(e.getMessage());
		    }
		    try { Thread.sleep(500); }
		    catch(InterruptedException e) {} // ignore
		}
	}
    }

    /**
     * Failures here are only printed, and main goes on to start the threads anyway.
     */
    private static void setup_tuple_stuff(String[] arg)
    {
	try
	{
	    TupleSpace ts = new TupleSpace("OnDemand", "localhost"); 
	    ts.write(new Tuple("VideoSource", "1")); 
	    ts.write(new Tuple("VideoSource", "2"));
	    ts.write(new Tuple("VideoSource", "3"));
	}
	catch (TupleSpaceException e)
	{
	    System.err.println("error writing to tuple space");
	    System.err.println(e.getMessage());
	}
    }
}
