package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

/**
 * Example that waits, through a callback, until the tuplespace server goes
 * down. For this to work you will need a running tuplespace server.
 */
public class TestEvent3 implements Callback {
	private static TupleSpace ts = null;

	private static String host = "localhost";

	private int port = 8200;

	private boolean _done = false;

	private SuperTuple _tuple = null;

	private static String tsName = "MySpace";

	/**
	 * test - this method shows how callbacks can be used - asynchronously with
	 * serverside events.
	 */
	public void test() {

		try {
			// -----------------------------------------------------
			// Register a server side event, so we hear about it
			// later
			// -----------------------------------------------------			
			Tuple template = new Tuple();
			boolean newThread = true;
			// With newThread true, callbacks run on their own thread rather than the event thread.
			int seqnum = ts.eventRegister("Write", template, this, newThread);
			Debug.out("Event Registration. seqnum=" + seqnum);

			// now wait until the server goes down
			do {
				Thread.sleep(1000);
			} while (!_done);

			Debug.out("Done");
		} catch (Exception e) {
			Debug.out(e);
		}
	}

	/**
	 * this method shows the "callback" technique
	 * 
	 */
	public boolean call(String eventName, String tsname, int seqnum, SuperTuple tuple,
			boolean exception) {
		try {
			Debug.out("call(): " + eventName + ", TupleSpace = " + tsname + ",Seq #="
					+ seqnum + ",Tuple=" + tuple + ", isException=" + exception);
			if (exception) {
				// this is how you would handle server side connection problems
				Debug.out(0, "--->>>> Exception at Server <<<------");
				// For exception events, field 0 holds the Exception; a null message throws here
				// and is caught below.
				Exception e = (Exception) tuple.getField(0).getValue();
				// Only this exact message ends the wait; any other server exception is logged and
				// the loop keeps waiting.
				if (e.getMessage().equals("Server crashed")) {
					Debug.out(0, "The server went down");
					_done = true;
				}
			} 
		} catch (Exception e) {
			Debug.out(e);
		}
		return false;
	}

	/**
	 * Runs the event test
	 */
	public static void main(String[] argv) {
		try {
			// The -h and -n flags consume the next argument; a missing value is caught here, and
			// the defaults stay in effect.
			for (int i = 0; i < argv.length; i++) {
				if (argv[i].equals("-D")) {
					Debug.setDebugOn(true);
					TupleSpace.setDebug(true);
				} else if (argv[i].equals("-h")) {
					// host
					i++;
					host = argv[i];
				} else if (argv[i].equals("-n")) {
					i++;
					tsName = argv[i];
				}
			}
		} catch (Exception e) {
			Debug.out(e);
		}
		TupleSpace.appletEnvironment(true);

		try {
			System.out.println("Access Space@Server " + tsName + "@" + host);
			ts = new TupleSpace(tsName, host);
			TestEvent3 instance = new TestEvent3();
			instance.test();
			Debug.out("That's it.");
			Thread.sleep(5000);
			System.exit(0);
		} catch (Exception e) {
			Debug.out(e);
		}
	}

}
