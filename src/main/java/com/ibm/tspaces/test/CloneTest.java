/*
 * Checks Tuple.clone by comparing string forms. A fresh clone must print the same as its source,
 * and after the source or its contents change, the two must print differently.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/**
 *This example tests the clone facility of Tuple and Field classes 
 **/
public class CloneTest {

  //this compares the string forms of two tuples
  public static boolean compare(SuperTuple t1, SuperTuple t2)
    throws TupleSpaceException
    {
    Debug.out("tuple1="+t1);
    boolean match = true;
    
    Debug.out("tuple2="+t2);
    // Equality is judged only by the toString output, not field by field.
    return t1.toString().equals(t2.toString());
    }

  public static void main(String[] argv) 
    {
    try {
      Debug.setAssert(true);
      String s1 = "Initial contents";
      Integer i1 = new Integer(0);
      Vector  v1 = new Vector();
      StringBuffer sb1 = new StringBuffer("Initial StringBuffer");

      v1.addElement(s1);
      v1.addElement(i1);
      v1.addElement(sb1);

      Tuple tupleIn1 = new Tuple ( s1,i1);
           tupleIn1.setTupleID(new TupleID(1));
      Tuple tupleOut1 = (Tuple) tupleIn1.clone();
      Debug.assert_(compare(tupleIn1,tupleOut1));

      Tuple tupleIn2 = new Tuple ( s1,i1,v1, sb1);
      Tuple tupleOut2 = (Tuple) tupleIn2.clone();
      Debug.assert_(compare(tupleIn2,tupleOut2));

      // Reassigning s1 and i1 only rebinds the locals; the tuple content changes through the
      // shared StringBuffer, so the assertion expects the clone to hold its own copy of it.
      s1 = "Modified";
      i1 = new Integer(1);
      sb1.append("-Modified");
      Debug.assert_(!compare(tupleIn2,tupleOut2));

      // Changes fields of tupleIn1 directly, and tupleOut1 must not see the change.
      tupleIn1.getField(0).setValue("modified Field 1");
      tupleIn1.setField(1, new Field( new Integer(2)));
      Debug.assert_(!compare(tupleIn1,tupleOut1));

      Debug.out(0, "CloneTest ran OK");
      } catch (Exception e)
                 {
                 Debug.out(e);
                 }
    }
  }
