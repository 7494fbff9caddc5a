/*
 * Writes ten tuples of growing byte-array size to the "big" space, reading back and deleting each
 * one by key before the next, then destroys the space and exits.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class BigField { 

public static void main(String [ ] s) {
  try {

  String host = "localhost"; // default

  TupleSpace.setUserName("sysadmin");
  TupleSpace.setPassword("admin");

  TupleSpace ts = new TupleSpace("big",host);
  
  // i takes 1, 101, ..., 901, so payloads run from 1,000 to 901,000 bytes; the next step, 1001,
  // ends the loop.
  for (int i = 1; i < 999; i += 100) {
    System.out.println (i);
    byte[] h = new byte[i*1000];
    for (int j = 0; j < i*1000; j++)
      h[j] = 'A';
    String key = "hello" + i;
    Tuple t = new Tuple(key, h);
    ts.write(t);

    Tuple template = new Tuple(key, new Field(byte[].class));
    Tuple t2 = ts.read(template);
    System.out.println (t2);
    ts.delete(template);

  }

  System.out.println("destroy the space");
  ts.destroy();

 }
 catch (TupleSpaceException e) {
   System.out.print(e);
   e.printStackTrace();
   }
  catch(Exception e) {
    System.out.print(e);
    e.printStackTrace();
  }

 System.out.println("finished.");
 System.exit(0);


 } /* end of main */

} /* end of class */
