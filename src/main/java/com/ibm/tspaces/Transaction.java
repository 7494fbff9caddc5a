package com.ibm.tspaces;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A transaction over one or more spaces: from beginTrans on, the requests of each space added go
 * on one open transaction of the server, whose writes and removals the other clients do not see
 * until commitTrans; abortTrans undoes them, as the server does when the connection ends.
 */
public class Transaction {

    private Vector _spaces = new Vector();

    public void addTupleSpace(TupleSpace ts) {
        // Each space is kept once, so it is never begun or ended twice.
        if (!_spaces.contains(ts))
            _spaces.addElement(ts);
    }

    public void beginTrans() {
        // Spaces are handled in the order they were added.
        for (Enumeration e = _spaces.elements(); e.hasMoreElements(); )
            ((TupleSpace) e.nextElement()).beginTrans();
    }

    public void commitTrans() throws TupleSpaceException {
        // An exception from one space stops the loop, so later spaces are not ended.
        for (Enumeration e = _spaces.elements(); e.hasMoreElements(); )
            ((TupleSpace) e.nextElement()).endTrans("CommitTrans");
    }

    public void abortTrans() throws TupleSpaceException {
        for (Enumeration e = _spaces.elements(); e.hasMoreElements(); )
            ((TupleSpace) e.nextElement()).endTrans("AbortTrans");
    }
}
