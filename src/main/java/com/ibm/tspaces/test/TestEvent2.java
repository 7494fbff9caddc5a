package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * Example that shows how to receive server side events through a callback.
 * For this to work you will need a running tuplespace server.
 */
public class TestEvent2 implements Callback {
	private TupleSpace ts = null;

	private static String host = "localhost";

	private int port = 8200;

	private boolean _done = false;

	private SuperTuple _tuple = null;

	private int _seqNum1 = 0;

	private int _seqNum2 = 0;

	private int _seqNum3 = 0;

	/**
	 * Create the TestEvent instance
	 */
	public TestEvent2() {

		try {
			// create my own tuple space
			ts = new TupleSpace("TestEvent", host, port);
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
	}

	/**
	 * test - this method shows how callbacks can be used - asynchronously with
	 * serverside events.
	 */
	public void test(String key1, String key2) {

		try {
			// -----------------------------------------------------
			// Register a server side event, so we hear about it
			// later
			// -----------------------------------------------------			
			Tuple template = new Tuple(key2, new Field(String.class));
			_seqNum1 = ts.eventRegister("Write", template, this);
			Debug.out("Event Registration Key2. seqnum=" + _seqNum1);

			// ----------------------------------------------------
			// write under key1; it matches our template only
			// when key1 equals key2
			// ---------------------------------------------------
			Tuple tkey1 = new Tuple(key1, "data2");
			Debug.out("Write: " + tkey1);
			// If key1 differs from key2, no event ever matches and the wait below never ends.
			TupleID id1 = ts.write(tkey1);
			Debug.out("Write returned :" + id1);

			// now wait for a matching write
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
			if (!exception) {
				String data = (String) tuple.getField(1).getValue();
				Debug.out("Data=" + data);
				if (seqnum == _seqNum1) {
					_done = true;
					_tuple = tuple; // we'll use this to extract the tupleid
				}				
			} else {
				// this is how you would handle server side connection problems
				Debug.out("--->>>> Exception at Server <<<------");
				Debug.out(tuple);
			}
		} catch (TupleSpaceException tse) {
			Debug.out(tse);
		}
		return false;
	}

	/**
	 * Runs the event test
	 */
	public static void main(String[] argv) {

		try {
			String key1 = "Key1";
			String key2 = "Key2";

			// One argument sets the host; two set the keys; three set the keys and the host.
			if (argv.length == 1)
				host = argv[0];
			if (argv.length >= 2) {
				key1 = argv[0];
				key2 = argv[1];
				if (argv.length == 3)
					host = argv[2];
			}
			Debug.setDebugOn(true);
			TupleSpace.setDebug(true);

			TestEvent2 instance = new TestEvent2();
			Debug.out("We will now wait for matching write");

			instance.test(key1, key2);

			Debug.out("That's it.");
			// The delay gives pending callback output time to appear before the JVM exits.
			Thread.sleep(5000);
			System.exit(0);
		} catch (Exception e) {
			Debug.out(e);
		}
	}

}
