/*
 * Exercises checkpointing and transaction abort on a tuple space chosen from the command line. It
 * exits with status 1 if the space is not empty at start, or if the aborted transaction leaves
 * tuples behind. It then opens a second transaction with two writes, never commits it, and idles
 * in a loop that prints a prompt every ten seconds.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 *This example tests the checkpoint facility
 **/
public class CkptTest1 implements Runnable, Callback { 
  static TupleSpace ts1 = null;

  int _type = 0;

  public CkptTest1(int type) {
    _type = type;
    }

  /*
   *client thread body: take (type 0) or write (type 1) tuples
   */
  public void run()
  {
    try {
      // Type 0 blocks on each of t0 to t9 in turn with waitToTake, while type 1 writes them 100 ms
      // apart, so one thread of each type lets the taker consume what the writer produces.
      if (_type == 0) {
        for (int i = 0; i < 10; i++) {
          ts1.waitToTake(new Tuple ("t" + i));
        }
      }
      else if (_type == 1) {
        for (int i = 0; i < 10; i++) {
          ts1.write (new Tuple ("t" + i));
          try {
            Thread.sleep(100);
          } catch (Exception e) {}
        }
      }
    } catch (Exception e) {
     Debug.out(e);
    }
  }

  public boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple, boolean isException )
  {
    Debug.out("callback: "+tuple);
    return true;
  }

  public static void main(String[] argv) {
    try {
        String tsname   = "CkptTest1";
        String host     = "localhost";
        String user    = "sysadmin";
        String pass    = "admin";

        for (int i = 0; i < argv.length; i++) {

          if (argv[i].equals ("-D")) {
            Debug.setDebugOn(true);
            }
          else if (argv[i].equals ("-h")) {
            // -h and -n consume the following argument as the host or the space name.
            i++;
            host = argv[i];
            }
          else if (argv[i].equals ("-n")) {
            i++;
            tsname = argv[i];
            } 
         }


      // create the tuple space
      ts1 = new TupleSpace(tsname, host, user, pass);

      // make sure no tuples from starting of server
      if (ts1.countN (new Tuple()) > 0) {
        Debug.out(0, "Test failed. Space is not initially empty");
        Debug.out(0, ts1.scan (new Tuple()));
        ts1.deleteAll();
        System.exit(1);
      }

      // test checkpoint/restart
      ts1.write (new Tuple ("CheckPoint this!"));
      ts1.checkpoint();
      // deleteAll runs after the checkpoint, so the space is empty before the transaction and the
      // count after the abort should be 0.
      ts1.deleteAll();

      Transaction trans = new Transaction();
      trans.addTupleSpace(ts1);

      // do some stuff, then throw it away
      trans.beginTrans();
      ts1.write (new Tuple ("transaction1", "write1", "t1"));
      ts1.delete(new Tuple ("transaction1", "write1", new Field(String.class)));
      ts1.write (new Tuple ("transaction1", "write2", "t2"));
      // Aborting should undo both writes and the delete, leaving countN at 0.
      trans.abortTrans();
      int n = ts1.countN (new Tuple());
      if (n != 0) {
        Debug.out(0,"Test failed: count is " + n + ". should be 0");
        System.exit(1);
      }

      // These writes are never committed, and the endless loop keeps the client running with the
      // transaction still open.
      trans.beginTrans();
      ts1.write ("take1", "Test1");
      ts1.write ("take2", "Test2");

      while (true) {
        System.out.println ("OK to cancel server");
        try { Thread.sleep(10000); } catch (Exception e) {}
      }

    } catch (TupleSpaceException tse)
      { System.out.println(tse.getMessage()); }
  }
}
