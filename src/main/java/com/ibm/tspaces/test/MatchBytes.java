/*
 * Builds a template holding an XMLField over the same bytes as tuple t3 and prints t3 and whether
 * the template matches it; any exception prints its stack trace.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.XMLField;

public class MatchBytes {

	public static void main(String[] argv){
		try {
			String host = "localhost";
				
			Tuple t0 = new Tuple("AAA","BBB");
			Tuple t1 = new Tuple("AAA","BBB","test".getBytes());
			Tuple t2 = new Tuple("AAA","BBB","test".getBytes());
			Tuple t3 = new Tuple(new XMLField("test".getBytes()));

			Tuple template3 = new Tuple(new XMLField("test".getBytes()));
			boolean test = template3.matches(t3);
			System.out.println(t3.toString());
			System.out.println("test="+test);
						
		}
		catch (Exception e) {System.err.print(e); e.printStackTrace();}
	}
	
}
