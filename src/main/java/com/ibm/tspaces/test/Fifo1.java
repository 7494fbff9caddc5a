package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;

/**
 * Exercises take ordering on four spaces holding the same four tuples: a plain space, one with an
 * ordered Long index, and two configured with ResultOrderFIFO.
 */
public class Fifo1 {

	static TupleSpace _ts = null;
	static String host = "localhost";
	static String tsName1 = "fifo1a";
	static String tsName2 = "fifo1b";
	static String tsName3 = "fifo1c";
	static String tsName4 = "fifo1d";
	
	public static void main(String[] argv) {

		Debug.setDebugOn(true);
		Debug.out("Fifo test");
		try {
			// ---------------------------------------------------------------------------------
			// Create TupleSpace1 (normal TS)
			// ---------------------------------------------------------------------------------
			// remove any old data and tuples (recreate)
			TupleSpace ts = new TupleSpace(tsName1,host);
			// Writing one tuple before deleteAll makes sure the space holds something to clear, so
			// leftovers from an earlier run are removed and SEQ values start fresh.
			ts.write("Dummy");
			ts.deleteAll();
			// ---------------------------------------------------------------------------------
			// Create TupleSpace2 with ordered Index
			// ---------------------------------------------------------------------------------
			// remove any old data/tuples and create an space with an Ordered Index
			TupleSpace ts2 = new TupleSpace(tsName2,host);
			ts2.write("Dummy");
			ts2.deleteAll();
			// now make sure a Index is here
			Tuple index = ts2.indexCreate("TimeStamp Index",Long.class,null,true);
			Debug.out("Index="+index);
			// ---------------------------------------------------------------------------------
			// Create TupleSpace3 with ConfigParm FifoOrder
			// ---------------------------------------------------------------------------------
			// remove any old data/tuples and create an space with resultOrderFIFO
			ConfigTuple ct = new ConfigTuple();
			// The same ConfigTuple is reused for ts4, so both FIFO spaces share this option.
			ct.setOption("ResultOrderFIFO",new Boolean(true));
			TupleSpace ts3 = new TupleSpace(tsName3,host,ct);
			ts3.write("Dummy");
			ts3.deleteAll();
			// ---------------------------------------------------------------------------------
			// Create TupleSpace4 with ConfigParm FifoOrder
			// ---------------------------------------------------------------------------------
			// remove any old data/tuples and create an space with resultOrderFIFO
			TupleSpace ts4 = new TupleSpace(tsName4,host,ct);
			ts4.write("Dummy");
			ts4.deleteAll();
			// ---------------------------------------------------------------------------------
			// Put Data in all spaces (1-2-3-4)
			// ---------------------------------------------------------------------------------
			for (int i=0;i<4;i++) {
				// Every tuple carries the same key, so only the SEQ field, 0 to 3, shows the order
				// in which take returns them.
				Field f1 = new Field("Key","KeyValue");
				Field f2 = new Field("SEQ",new Integer(i));
				Tuple t = new Tuple(f1,f2);
								
				TupleID tid1 = ts.write(t);
				TupleID tid2 = ts2.write(t);
				TupleID tid3 = ts3.write(t);
				ts4.write(t);				
				Debug.out("Write: "+tid1+"/"+tid2+"/"+tid3+" = "+t);
			}
			// The first template field is an actual value matched against "KeyValue", and the
			// second is a formal Integer field, so all four written tuples match.
			Field f1 = new Field("KeyValue");
			Field f2 = new Field(java.lang.Integer.class);
			Tuple template = new Tuple(f1,f2);
			Tuple t;
			// ---------------------------------------------------------------------------------
			// Take from TS1
			// ---------------------------------------------------------------------------------
			
			Debug.out("TS1");
			index = ts.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);
			// Take loops stop when take returns null, meaning no matching tuple is left; tuples
			// are logged in the order the space hands them back.
			while ( (t=ts.take(template)) != null) {
				Debug.out(tsName1+": "+t);
			}
			// ---------------------------------------------------------------------------------
			// FIFO Ordering - if FIFO is set then Results should be ordered
			// ---------------------------------------------------------------------------------
			Debug.out("TS2");
			index = ts2.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);
			while ( (t=ts2.take(template)) != null) {
				Debug.out(tsName2+": "+t);
			}
			// The index is queried again after draining, to show its state once the space is
			// empty.
			index = ts2.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);
			
			

			// ---------------------------------------------------------------------------------
			// FIFO Ordering - if FIFO is set then Results should be ordered
			// ---------------------------------------------------------------------------------
			Debug.out("TS3");
			index = ts3.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);

			while ( (t=ts3.take(template)) != null) {
				Debug.out(tsName3+": "+t);
			}
			index = ts3.indexStatus("TimeStamp Index");
			Debug.out("Index="+index);
			
			Debug.out("TS4 with Query");
			// try with query
			IndexQuery iq = new IndexQuery("Key","KeyValue");
			while ( (t=ts4.take(iq)) != null) {
				Debug.out(tsName4+": "+t);
			}			
		}						
		catch (Exception e) { Debug.out(e); System.exit(1);}
	}

}
