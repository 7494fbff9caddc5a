/*
 * Turns on applet mode and debug output, then opens the space Simple1 on localhost, or on the host
 * given as the first argument; failures are only logged.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;

public class Simple1 {

	protected static TupleSpace _ts = null;
	protected static String _host = "localhost";
	protected static String _tsName = "Simple1";

	public static void main(String args[]) {

		TupleSpace.appletEnvironment(true);

		try {
			Debug.setDebugOn(true);
			TupleSpace.setDebug(true);

			if (args.length >= 1) {
				_host = args[0];
			}
			Debug.out("starting test");

			_ts = new TupleSpace(_tsName, _host);
		} // try
		catch (Exception e) {
			Debug.out(e);
		}
	}

}
