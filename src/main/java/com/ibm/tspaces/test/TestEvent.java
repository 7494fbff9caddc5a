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
public class TestEvent implements Callback {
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
	public TestEvent() {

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
	public void test() {

		try {
			// -----------------------------------------------------
			// Register server side events, so we hear about them
			// later
			// -----------------------------------------------------			
			Tuple template = new Tuple("Key2", new Field(String.class));
			Tuple wildcard = new Tuple(); // match everything
			// The returned sequence number identifies this registration in call and is used to
			// deregister it.
			_seqNum1 = ts.eventRegister("Write", template, this);
			Debug.out("Event Registration Key2. seqnum=" + _seqNum1);
			_seqNum2 = ts.eventRegister("Write", wildcard, this);
			Debug.out("Event Registration Write(*). seqnum=" + _seqNum2);
			_seqNum3 = ts.eventRegister("Delete", wildcard, this);
			Debug.out("Event Registration Delete(*). seqnum=" + _seqNum3);

			// -----------------------------------------------------
			// tests
			// this write only matches the wildcard registration
			// -----------------------------------------------------
			Debug.out("Write Key1");
			ts.write("Key1", "data1");

			// this write will be done but generate an event
			Debug.out("Write Key2");
			// This matches both the Key2 template and the wildcard, so two write events are
			// raised.
			ts.write("Key2", "data2");

			// now deregister above event
			Debug.out("Deregister event for Write(*)");
			// After this, later writes reach only the Key2 registration, and deletes still reach
			// the delete registration.
			ts.eventDeRegister(_seqNum2);
			ts.write("Key2", "data3");
			
			// now wait for a matching write
			do {
				Thread.sleep(1000);
			} while (!_done);

			Debug.out("Done");
			if (_tuple == null)
				return;

			TupleID id3 = _tuple.getTupleID();
			Debug.out("Delete tuple " + id3);

			ts.deleteTupleById(id3);
			Debug.out("deleted=" + id3);
			
			Debug.out("Deregister all events");
			// Passing 0 deregisters every event for this client, so the write after it raises no
			// callback.
			ts.eventDeRegister(0);			
			Debug.out("Write Key2");
			ts.write("Key2", "data4");
			
			ts.deleteAll();

			// cleanup everything. Disconnect
			// all servers
			TupleSpace.cleanup();
			Debug.out(0, "TestEvent OK");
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
			Debug.out("call(): " + eventName + ", TupleSpace = " + tsname + 
					",Seq #=" + seqnum + ",Tuple=" + tuple + ", isException="
					+ exception);
			if (!exception) {
				// Assumes every non-exception event tuple has a String at index 1, so a different
				// shape throws ClassCastException outside the catch.
				String data = (String) tuple.getField(1).getValue();
				Debug.out("Data=" + data);
				// Only the Key2 registration ends the wait; the tuple kept here gives the id
				// deleted in test.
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

			if (argv.length > 0) {
				if (argv[0].equals("-D"))
					Debug.setDebugOn(true);
				else
					host = argv[0];
			}

			TestEvent instance = new TestEvent();
			Debug.out("We will now wait for matching write");

			instance.test();

			Debug.out("That's it.");

		} catch (Exception e) {
			Debug.out(e);
		}
	}

}
