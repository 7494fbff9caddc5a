package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class Test1 implements Runnable, Callback{

	/**
	 * Shared by all three worker threads, so main must assign it before starting them.
	 */
	static TupleSpace ts1 = null;
	int _type = 0;
	
	public Test1(int type) {
		_type = type;
	}
	public void run() {
		int num = 30;
		try {
			Tuple template = new Tuple();

			if (_type == 0) {
				// Registers this object for Write events with an empty template, so call logs
				// writes made by the writer thread.
				ts1.eventRegister("Write",template,this,true);
				for (int i=0; i < num; i++) {
					Debug.out("waitToTake:");
					// Blocks until "t"+i exists, so tuples are taken strictly in the order t0, t1
					// and onward, paced by the writer.
					Tuple t = ts1.waitToTake(new Tuple("t"+i));
					Debug.out("Taken="+t);
				}	
			}
			else if (_type == 1) {
				for (int i=0; i < num-1; i++) {
					// Spaces writes two seconds apart; an interrupted sleep is ignored.
					try {Thread.sleep(2000); } catch (Exception e) {}
					TupleID tid = ts1.write(new Tuple("t"+i));
					Debug.out("Wrote: "+tid);
				}
			}
		}				
		catch(Exception e) {Debug.out(e);}
	}
	
	public boolean call(String eventName, String tsname, 
			int seqnum, SuperTuple tuple, boolean isException) {
		
		Debug.out("callback: "+tuple);
		
		return false;
	}

	
	public static void main(String[] argv) {

		try {
			Debug.setDebugOn(true);
			String tsname = "Test1";
			String host = "localhost";
			String user = "sysadmin";
			String pass = "admin";

			// A trailing "-h" or "-n" reads past the end of argv and throws an exception that is
			// not a TupleSpaceException, so it escapes main.
			for (int i = 0; i < argv.length; i++) {
				if (argv[i].equals("-D")) {
					Debug.setDebugOn(true);
				} else if (argv[i].equals("-h")) {
					// host
					i++;
					host = argv[i];
				} else if (argv[i].equals("-n")) {
					i++;
					tsname = argv[i];
				}
			}

			ts1 = new TupleSpace(tsname, host, user, pass);		
			// Empties the space before any thread starts, so earlier tuples cannot satisfy the
			// taker's templates.
			ts1.deleteAll();
			
			Test1 t0 = new Test1(0);
			Test1 t1 = new Test1(1);
			// Type 2 matches neither branch of run, so its thread ends at once.
			Test1 t2 = new Test1(2);


			Thread thread0 = new Thread(t0);
			thread0.start();

			Thread thread1 = new Thread(t1);
			thread1.start();

			Thread thread2 = new Thread(t2);
			thread2.start();
		}
		catch (TupleSpaceException tse) {
			System.out.println(tse.getMessage());
		}
	}
}
