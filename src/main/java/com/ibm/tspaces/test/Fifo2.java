/*
 * Clears the space named fifo6, then writes three tuples of the form ("Key", SEQ field i, "data")
 * for i = 0, 1 and 2. One tuple matching a typed template is then fetched with scan, and each of
 * its field values is printed. Finally, take is called repeatedly with an AndQuery that pairs an
 * IndexQuery on the SEQ field with a MatchQuery of the same template, until take returns null.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.Range;

public class Fifo2 {

	static TupleSpace _ts = null;
	static String host = "localhost";
	static String tsName = "fifo6";
	
	public static void main(String[] argv) {

		Debug.setDebugOn(true);
		Debug.out("Fifo test");
		try {
			// ---------------------------------------------------------------------------------
			// Create TupleSpace1 (normal TS)
			// ---------------------------------------------------------------------------------
			// remove any old data and tuples (recreate)
			TupleSpace ts = new TupleSpace(tsName,host);
			ts.deleteAll();
			Debug.out(ts);
			// ---------------------------------------------------------------------------------
			// Put Data in the space 
			// ---------------------------------------------------------------------------------
			for (int i=0;i<3;i++) {
				// Naming the field "SEQ" is what lets the IndexQuery on "SEQ" below select these
				// tuples.
				Field f2 = new Field("SEQ",new Integer(i));
				Tuple t = new Tuple("Key",f2,"data");
				TupleID tid = ts.write(t);
				Debug.out(tid+" = "+t);
			}
			// Matches each tuple written above: the literal "Key", then any Integer and any
			// String.
			Tuple template = new Tuple("Key",new Field(java.lang.Integer.class), new Field(java.lang.String.class));
			// If scan returns null, the numberOfFields call throws, and the catch below logs it
			// and exits with status 1.
			Tuple t  = ts.scan(template);
			for (int i=0;i<t.numberOfFields();i++) {
				Field f1 = t.getField(i);
				Debug.out("Scan: "+f1.getValue());
			}

			
			Range r = new Range(null,null);
			IndexQuery iq = new IndexQuery("SEQ",r);
			MatchQuery mq = new MatchQuery(template);
			// Both queries must hold for a tuple to be taken; the Range passes null for both
			// bounds.
			AndQuery aq = new AndQuery(iq,mq);
			while ( (t=ts.take(aq)) != null) {
				Debug.out("Query: "+t);
			}			

		}						
		catch (Exception e) { Debug.out(e); System.exit(1);}
	}

}
