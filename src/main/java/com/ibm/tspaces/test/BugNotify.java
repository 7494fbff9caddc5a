/*
 * Registers three event callbacks on the BugNotify space, writes two tuples, then waits for the
 * callback from the "Key2" write before deleting that tuple by its ID and running client cleanup.
 * The constructor must run before test(), because it opens the space and records the registration
 * sequence numbers that call() compares against. call() sets _done and _tuple, and test() polls
 * _done once a second until it is set.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class BugNotify implements Callback
  {
  
  private TupleSpace ts = null;

  private static String host = "localhost";
  private         int     port = 8200;

  private boolean _done = false;

  private SuperTuple _tuple = null;
  

  /**
   * Sequence numbers returned by eventRegister; call() uses _seqNum1 to recognize the notification
   * from the "Key2" template.
   */
  private int _seqNum1 = 0;
  private int _seqNum2 = 0;
  private int _seqNum3 = 0;

  public BugNotify() 
    {
    try {
       boolean newThread = true;

       ts = new TupleSpace("BugNotify", host, port);

       // Debug ON for Client
       TupleSpace.setDebug(true);

       Tuple template = new Tuple(  "Key2", new Field(String.class)   );
       Tuple wildcard = new Tuple(); 

       _seqNum1 = ts.eventRegister("Write", template, this, newThread);
       Debug.out("Event Registration Key2. seqnum="+_seqNum1);

       // The wildcard template matches any tuple, so the Key2 write fires both this and the
       // _seqNum1 registration, while Key1 fires only this one.
       _seqNum2 = ts.eventRegister("Write", wildcard, this, newThread);
       Debug.out("Event Registration *. seqnum="+_seqNum2);

       _seqNum3 = ts.eventRegister("Delete", wildcard, this, newThread);
       Debug.out("Event Registration *. seqnum="+_seqNum3);
 
      } catch (TupleSpaceException tse)
               {
               Debug.out(tse);
               }
    } // end of constructor

  public void test()
    {
    try {

      Debug.out("Write Key1");
      TupleID id = ts.write("Key1", "data1");
      Debug.out( id );

      Debug.out("Write Key2");
      id = ts.write("Key2", "data2");
      Debug.out( id );

      do {
         Thread.sleep(1000);
      } while (! _done);
       
      Debug.out("Done");
      if (_tuple == null) return;

      TupleID tid = _tuple.getTupleID(); 

      Debug.out("Delete tuple "+tid);

      // This deletion raises a Delete event, which the _seqNum3 registration delivers to call().
      ts.deleteTupleById( tid );
      Debug.out("deleted="+tid);

      Thread.sleep(1000);
      Debug.out("Issue cleanup command");
      TupleSpace.cleanup();


      } catch (Exception e)
               {
               Debug.out(e);
               }
    } // end of test

  

 public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple, boolean isException)
   {
   try {
       Debug.out("call(): "+eventName+", TupleSpace = "+tsName+",Seq #="+seqNum+",Tuple="+tuple+", isException="+isException);
       if (!isException)
         {
         // Field 1 is cast to String; both tuples written by test() carry a String in that
         // position.
         String data = (String) tuple.getField(1).getValue();
      
         Debug.out("Data="+data);
         if (seqNum == _seqNum1)
           { 
           _done = true;
           _tuple = tuple;
           }      

         Debug.out("Issue Scan");
         Tuple result = ts.scan(new Tuple());
         Debug.out("Scan Results="+result);

         }  
       else
         {
         Debug.out("--->>>> Exception at Server <<<------");
         Debug.out( tuple );
         }    
       } catch (TupleSpaceException tse)
               {
               Debug.out(tse);
               }
    // Returns false on every path, whether or not the event was an exception.
    return false;
    } // end of call


  public static void main(String[] argv) 
     {
     try {

       if (argv.length > 0)
          host = argv[0];

       Debug.setDebugOn(true);

       BugNotify instance = new BugNotify();
       Debug.out("We will now wait for matching write");

       instance.test();

       Debug.out("That's it.");

       Thread.sleep(5000);
       System.exit(0);

     } catch (Exception e)
                {
                Debug.out(e);
                }
     }  // end of main
 

} // end of class
