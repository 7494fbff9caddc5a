package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.server.TSDB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Evaluates a path query over XML tuples. A query state starts at each tuple matching the last tag
 * of the path and climbs parent links once per remaining subpath, so the path stack is consumed
 * from its end back toward the root.
 */
public class XQueryImpl {

  TSDB db = null;
  String clientID = null;
  /**
   * Allocated in the constructor and never read or written elsewhere in this class.
   */
  private Vector descTable = null;
  /**
   * Set while a caller-supplied tuple set is used. In that query, parents come from setHash rather
   * than from the database; a query without such a set clears it.
   */
  private boolean privateSet = false;

  private Hashtable setHash = null;
  /**
   * Set only in private-set mode. Every result built in that mode is a clone of this one tuple,
   * whatever origin ID the matched XML tuples carry.
   */
  private SuperTuple _origTuple = null;

  public XQueryImpl(TSDB tsdb, String clientID_) {
    db = tsdb;
    clientID = clientID_;
    descTable = new Vector();
  }

  /**
   * Returns one tuple per distinct original tuple. Each returned tuple is a clone whose XML fields
   * carry the IDs of the matching XML tuples as their query result. Returns null when the database
   * scan yields nothing.
   */
  public Vector processQuery(TSXQuery xq) throws XTupleException {

    Stack leftover = new Stack();
    Stack path = xq.getPath();
    Vector result = new Vector();
    if (path.empty()) {
      Debug.out(0, "path expression is empty");
      return result;
    }
    SubPath pathnode = null;
    pathnode = (SubPath) path.peek();
    // Wildcard and tagless subpaths at the end of the path cannot seed a scan, so they are moved
    // aside until a named tag is found. A descendant subpath found there is reported as an error
    // and moved aside as well.
    while ((pathnode.isWild()) || (pathnode.getTagName() == null)) {
      if (pathnode.isDescendant()) {
        Debug.out(0, "Error: Descendant is "
            + "not followed by a non-null Tag subpath");
        leftover.push(path.pop());
      } else {
        leftover.push(path.pop());
      }
      if (path.empty()) {
        break;
      } else {
        pathnode = (SubPath) path.peek();
      }
    }
    // A path with no named tag at all is rejected whether or not it is anchored.
    if (path.empty()) {
      // queries with no tagnames not yet supported
      if (xq.isAnchored())
        throw new XTupleException("Queries with no tagnames not yet supported");
      else {
        throw new XTupleException("Queries with no tagnames not yet supported");
      }
    } else {
      SubPath currSubpath = (SubPath) path.pop();
      String currTag = currSubpath.getTagName();
      String currValue = currSubpath.getTagValue();
      XMLTuple template = new XMLTuple();
      try {
        // The scan template matches on the element name, plus the text content when the subpath
        // gives a value.
        if (currValue == null)
          template.add(new IndexQuery("tupleName", currTag));
        else
          template.add(new AndQuery(new IndexQuery("tupleName", currTag),
              new IndexQuery("tupleContent", currValue)));
      } catch (Exception e) {
        Debug.out(0, e);
      }
      Tuple solnSet = xq.getTupleSet();
      if (solnSet == null) {
        privateSet = false;
        try {
          solnSet = db.scanTuple(clientID, template);
        }catch(TupleSpaceException tse){
          Debug.out(0, tse.getMessage());
        }

      }else {
        // In this mode the caller's set replaces the database scan, and the template built above
        // is not used.
        privateSet = true;
        createPrivateHash(solnSet);
        // The original tuple is what is returned to user
        //  (just modified with whatever query results add them. )
        _origTuple = xq.getOrigTuple();

      }
      if (Debug.ON) {
        Debug.out("SolnSet: " + solnSet);
      }
      if (solnSet == null) {
        return null;
      }
      Enumeration candE = solnSet.fields();
      // solnTable maps the ID of each matching tuple to its QueryState
      Hashtable solnTable = new Hashtable();
      XTuple currX = null;
      XMLTuple tPtr;
      while (candE.hasMoreElements()) {
        tPtr = (XMLTuple) ((Field) candE.nextElement()).getValue();
        if (Debug.ON) {
          Debug.out("?Candidate: " + tPtr.getTupleID());
        }
        // Repeats the tag check on each candidate, so attribute conditions, which the template did
        // not express, are applied too. In private-set mode this is the only filter.
        if (checkOneTuple(currSubpath, tPtr)) {
          // need to check if there's a parent, b/c this could be
          // the top-level node - if so, create a record, but with a flag
          // indicating already at Top
          try {
            currX = (XTuple) tPtr.getField("tupleData").getValue();
          }catch(TupleSpaceException tse){
             Debug.out(0, tse);
          }
          QueryState qs;
          // currX keeps its value from the previous candidate if the field lookup throws, so a
          // failed lookup can reuse the last XTuple.
          if (currX != null) {
            if (currX.getParentID() != null) {
              if(privateSet){
                TupleID parid = currX.getParentID();
                SuperTuple parent = (SuperTuple)setHash.get(parid.getID());
                // The state holds the parent, not the matched tuple itself, because the next
                // subpath is tested against the level above.
                qs = new QueryState(false, false, false, parent,
                    tPtr.getTupleID().getID());
              }else {
                qs = new QueryState(false, false, false,
                    currX.getParentTuple(), tPtr.getTupleID().getID());
              }
            } else {
              // at Top of Stack - however, could still be other
              //   tuples in the set
              qs = new QueryState(false, true, false,
                  tPtr.getTupleID().getID());
            }
            solnTable.put(tPtr.getTupleID().getID(), qs);
          } else {
            Debug.out(0, "Error, failed to get "
                + "current XTuple object, skipping..");
          }
        }
      }
      if (Debug.ON) {
        Debug.out("?Initial Solution Table.\n" + solnTable);
      }
      // for each sub-query, filter tuples to meet that query
      //   filterTuples handles the matching of a tuple to
      //   that subpath
      while (!path.isEmpty()) {
        currSubpath = (SubPath) path.pop();
        if (Debug.ON) {
          Debug.out("currSubpath=" + currSubpath);
        }
        filterTuples(currSubpath, solnTable);
        if (Debug.ON) {
          Debug.out("Current Solution Table.\n" + solnTable);
        }
      }
      // all subpaths processed - drop the candidates that did not reach
      // the top, unless the query is not anchored and tuples are left
      candE = solnTable.elements();
      // Removing entries while enumerating elements() is not protected by any guard here. This
      // behavior is inherited from Hashtable's legacy enumerator.
      while (candE.hasMoreElements()) {
        QueryState qs = (QueryState) candE.nextElement();
        // An anchored query keeps only chains that reached the document root. An unanchored query
        // also keeps chains that still hold tuples.
        if ((xq.isAnchored() || qs.tuples.isEmpty()) && !qs.atTop) {
          if (Debug.ON) {
            Debug.out("?remove1: " + qs.solnTupleID);
          }
          solnTable.remove(qs.solnTupleID);
        }
      }
      // for each candidate left in solution table, get the XTuple and
      // find original tuple to fill out
      candE = solnTable.keys();
      Hashtable candidates = new Hashtable();
      TupleID tidMatch;
      // Several xml tuples can belong to the same original tuple;
      //  such an original tuple is returned only once, with all the
      //  matches added to the query result of its XML fields
      while (candE.hasMoreElements()) {
        try {
           String keyid = (String) candE.nextElement();
           if (privateSet) {
             tPtr = (XMLTuple) setHash.get(keyid);
           } else {
             tPtr = (XMLTuple) db.fetchTupleById(clientID,
                 new TupleID(keyid));
           }
            tidMatch = tPtr.getTupleID();
            currX = (XTuple) tPtr.getField("tupleData").getValue();
            // Climbs to the root XML tuple, because only the root carries the origTupleID that
            // links back to the user's tuple.
            while (currX.getParentID() != null) {
              // need to move up the tuple tree until reach top
              if(privateSet){
                TupleID parId = (TupleID)currX.getParentID();
                tPtr = (XMLTuple)setHash.get(parId.getID());
              }else {
                tPtr = (XMLTuple) currX.getParentTuple();
              }
              currX = (XTuple) tPtr.getField("tupleData").getValue();
            }
            Field orig = tPtr.getField("origTupleID");

            String origID = (String)orig.getValue();

            SuperTuple origTuple = null;
            SuperTuple newTuple = null;
            boolean duplicate = false;
            // A second match under the same original tuple adds its ID to the clone that is
            // already in the result, instead of adding a new entry.
            if(candidates.containsKey(origID)) {
              newTuple = (SuperTuple)candidates.get(origID);
              duplicate = true;
            }else {
              TupleID tid = new TupleID(origID);
              if(privateSet){
                origTuple = _origTuple;
              }else {
                 origTuple = db.fetchTupleById(clientID, tid);
                }
                // A clone keeps the stored tuple's fields unchanged. The ID is copied explicitly
                // so the result can be matched back to the stored tuple.
                newTuple = (SuperTuple)origTuple.clone();
                newTuple.setTupleID(origTuple.getTupleID());
            }

           Vector v =null;
           // cycle thru fields of newTuple to see if any are XMLFields
           // if there are, add the xml tupleID to the XMLFields queryResult
           // set
           for(int i = 0; i < newTuple.numberOfFields(); i++){
             XMLField xmlField = null;
             Field f = newTuple.getField(i);
             if(f instanceof XMLField){
               xmlField = (XMLField)f;
               if(duplicate ) { // then, get the current vector
                 v = xmlField.getQueryResult();
                 if(v == null){
                   v = new Vector();
                 }
               }else { // clone the field so don't affect the original
                 // On the first match, each XMLField is copied before its query result is set, so
                 // the fetched original is not changed.
                 xmlField = new XMLField(xmlField);
                 v = new Vector();
               }
               v.addElement(tidMatch);
               xmlField.setQueryResult(v);
               if(!duplicate)
                  newTuple.setField(i, xmlField);
             }
           }
           if(!duplicate){
             if (Debug.ON) {
                Debug.out("QueryResult: " + newTuple);
             }
            candidates.put(origID, newTuple);
            result.addElement(newTuple);
          }else {
           if (Debug.ON) {
              Debug.out("QueryResultModified: " + newTuple);
           }

         }
      } catch(Exception tse){
          Debug.out(0, tse);
      }
    }
    SuperTuple rTuple = null;
    // go through leftover pathnodes (those with wildcard tagname)
    while (!leftover.isEmpty()) {
      currSubpath = (SubPath) leftover.pop();
      Debug.out(0, "?processQuery:  "
          + "going into leftover stack");
      Debug.out(0, "?SubPath=" + currSubpath);
    }
    return result;
  }
  }

  /**
   * Advances every query state by one subpath. States whose tuple lists are already empty are
   * removed, and the remaining ones replace their tuples with parents that satisfy the subpath.
   */
  private void filterTuples(SubPath sp, Hashtable tuples) {

    XTuple currX = null;
    if (Debug.ON) {
      Debug.out("?FilterTuples: " + sp);
    }
    Enumeration e = tuples.elements();
    QueryState currState;
    XMLTuple currTuple;
    // A wildcard matches any tuple, so each state simply moves up one level.
    if (sp.isWild()) {
      while (e.hasMoreElements()) {
        currState = (QueryState) e.nextElement();
        // go up one, but note that wildcard is ignored (no check for
        // any  kind of match - any tuple is a match
        if (currState.pathgap == false) {
          if (currState.tuples.isEmpty()) {
            tuples.remove(currState.solnTupleID);
          } else {
            currState.atTop = false;
          }
          // The enumeration runs over a copy of the Vector, so parents appended here are not
          // visited in this same pass.
          Enumeration tupleE = ((Vector) currState.tuples.clone()).elements();
          while (tupleE.hasMoreElements()) {
            currTuple = (XMLTuple) tupleE.nextElement();
            // Add each of the parents if they exist
            try {
              currX = (XTuple) currTuple.getField("tupleData").getValue();
            }catch(TupleSpaceException tse){
              Debug.out(0, tse);
              currState.tuples.removeElement(currTuple);
              continue;
            }
            if (currX != null && currX.getParentID() != null) {
              if(privateSet){
                currState.tuples.addElement(setHash.get(currX.
                   getParentID().getID()));
              }else {
                currState.tuples.addElement(currX.getParentTuple());
              }
            } else {
              currState.atTop = true;
            }
            currState.tuples.removeElement(currTuple);
          }
        }
      }
    } else if (sp.isDescendant()) {
      // treat same as wildcard, but set the pathgap flag to true
      while (e.hasMoreElements()) {
        currState = (QueryState) e.nextElement();
        if (currState.tuples.isEmpty()) {
          tuples.remove(currState.solnTupleID);
        } else {
          currState.atTop = false;
        }
        if (currState.pathgap == false) {
          Enumeration tupleE = ((Vector) currState.tuples.clone()).elements();
          while (tupleE.hasMoreElements()) {
            currTuple = (XMLTuple) tupleE.nextElement();
            // Add each of the parents if they exist
            try {
              currX = (XTuple) currTuple.getField("tupleData").getValue();
            }catch(TupleSpaceException tse){
              Debug.out(0, tse);
              currState.tuples.removeElement(currTuple);
              continue;
            }
            if (currX != null && currX.getParentID() != null) {
              if(privateSet){
                currState.tuples.addElement(setHash.get(
                     currX.getParentID().getID()));
              }else {
                currState.tuples.addElement(currX.getParentTuple());
              }
            } else {
              currState.atTop = true;
            }
            currState.tuples.removeElement(currTuple);
          }
          currState.pathgap = true;
        }
      }
    } else { // matching on a tag subpath
      while (e.hasMoreElements()) {
        // for each tuple that we currently have, go up but not always
        currState = (QueryState) e.nextElement();
        // Without a gap, only tuples at the current level are tested. The matching ones are
        // replaced by their parents in newtuples.
        if (currState.pathgap == false) {
          // tag with no proceeding ".." (cross link only)
          // so remove any tuples at current level (this is an and)
          // add the parent to the list
          if (currState.tuples.isEmpty()) {
            tuples.remove(currState.solnTupleID);
          } else {
            currState.atTop = false;
          }
          Vector newtuples = new Vector();
          // Repeats until every tuple is removed, whether it matched or not, so the states end up
          // holding only the collected parents.
          while (currState.tuples.size() > 0) {
            Enumeration tupleE = currState.tuples.elements();
            while (tupleE.hasMoreElements()) {
              currTuple = (XMLTuple) tupleE.nextElement();
              if (checkOneTuple(sp, currTuple)) {
                // valid tuple
                try {
                  currX = (XTuple) currTuple.getField("tupleData").getValue();
                }catch(TupleSpaceException tse){
                   Debug.out(0, tse);
                   currState.tuples.removeElement(currTuple);
                   break;
                }
                // A null currX falls into the else branch and raises a NullPointerException.
                if ((currX != null) && (currX.getParentID() == null)) {
                  // nowhere to go up to
                  currState.atTop = true;
                } else { // can go up and add surrounding tuples
                  if(privateSet){
                    newtuples.addElement(setHash.get(currX.
                       getParentID().getID()));
                  }else {
                    newtuples.addElement(currX.getParentTuple());
                  }
                }
              }
              // do not check parents
              currState.tuples.removeElement(currTuple);
            }
          }

          currState.tuples = newtuples;
        } else {
          // path gap was true, checkTuples and if not valid, kick out of
          // the list.  Then go up until find a valid, and add it to the list
          currState.pathgap = false;
          Enumeration tupleE = ((Vector) currState.tuples.clone()).elements();
          while (tupleE.hasMoreElements()) {
            currTuple = (XMLTuple) tupleE.nextElement();
            try {
              currX = (XTuple) currTuple.getField("tupleData").getValue();
            } catch(TupleSpaceException tse) {
              Debug.out(0, tse);
              currState.tuples.removeElement(currTuple);
              continue;
            }
            if (checkOneTuple(sp, currTuple)) {
              if (currX.getParentID() == null) {
                currState.atTop = true;
              } else if(privateSet){
                currState.tuples.addElement(setHash.get(currX.getParentID().getID()));
              } else {
                currState.tuples.addElement(currX.getParentTuple());
              }
            }
            currState.tuples.removeElement(currTuple);
            //go up
            XMLTuple testTuple = null;
            if(privateSet){
              TupleID parId = currX.getParentID();
              if(parId != null )
                testTuple = (XMLTuple)setHash.get(parId.getID());
            }else {
              testTuple = (XMLTuple)currX.getParentTuple();
            }
            while (testTuple != null) {
              currTuple = testTuple;
              try{
                currX = (XTuple) testTuple.getField("tupleData").getValue();
              }catch(TupleSpaceException tse) {
                Debug.out(0, tse);
                currState.tuples.removeElement(currTuple);
                // go up
                if(privateSet){
                  TupleID parId = currX.getParentID();
                  if(parId != null )
                    testTuple = (XMLTuple)setHash.get(parId.getID());
                  else
                    testTuple = null;

                }else {
                  testTuple = (XMLTuple)currX.getParentTuple();
                }

                continue;
              }
              if (checkOneTuple(sp, testTuple)) {
                if (currX.getParentID() == null) {
                  currState.atTop = true;
                } else {
                  if(privateSet){
                    currState.tuples.addElement(setHash.get(
                       currX.getParentID().getID()));
                  }else {
                    currState.tuples.addElement(currX.getParentTuple());
                  }
                }
              }
              // go up
              if(privateSet){
                TupleID parId = currX.getParentID();
                if(parId != null )
                  testTuple = (XMLTuple)setHash.get(parId.getID());
                else
                  testTuple = null;

              }else {
                testTuple = (XMLTuple)currX.getParentTuple();
              }
            }
          }
        }
      }
    }
  }

  // pass the subpath, check against conditions - if it is a tag, needs
  //  to match tag and if attribute conditions, need to match those too
  private boolean checkOneTuple(SubPath sp, XMLTuple t) {

    // Returns true only if the tag, the text content and every requested attribute all match. A
    // wildcard passes any non-null tuple.
    boolean pass = true;
    if (sp.isWild() && t != null) {
      pass = true;
    } else {
      try {
         String tagname;
         if (((tagname = sp.getTagName()) == null) || (
             tagname.equals(t.getField("tupleName").getValue()))) {
           String tagvalue;
           if (((tagvalue = sp.getTagValue()) == null) || (
              tagvalue.equals(t.getField("tupleContent").getValue()))) {
             // Attribute conditions are checked only after the name and content match, because
             // they require the XTuple.
             XTuple currX = (XTuple) t.getField("tupleData").getValue();
             if (!subsetAttr(sp.getAttributes(), currX.getAttributes())) {
               pass = false;
             }
           } else {
             pass = false;
           }
      } else {
        pass = false;
      }
      }catch(TupleSpaceException tse) {
        Debug.out(0, tse);
        pass = false;
      }
    }
    return pass;
  }

  // check if subset is subset of domain
  private boolean subsetAttr(Vector subset, Vector domain) {

    // convert domain into hashtable for easy access
    Enumeration e = domain.elements();
    TAttr taPtr;
    Hashtable attrs = new Hashtable();
    while (e.hasMoreElements()) {
      taPtr = (TAttr) e.nextElement();
      attrs.put(taPtr.getName(), taPtr.getValue());
    }
    String value;
    e = subset.elements();
    while (e.hasMoreElements()) {
      taPtr = (TAttr) e.nextElement();
      if (((value = (String) attrs.get(taPtr.getName())) == null) || (
          value.equals(taPtr.getValue()) == false)) {
        return false;
      }
    }
    return true;

  }

  // for a client set, can't scan originals, so scan XTuples alone
  //   this method creates the hashtable
  //   with the tuple ID as key, and the XMLTuple as value
  private void createPrivateHash(Tuple solnSet){
     setHash = new Hashtable();
     Enumeration e = solnSet.fields();
     while(e.hasMoreElements()){
         XMLTuple xt = (XMLTuple)((Field)e.nextElement()).getValue();
         TupleID id = xt.getTupleID();
         setHash.put(id.getID(), xt);
     }
  }

  /**
   * Tracks one candidate match while it climbs the tree. solnTupleID is the ID of the tuple that
   * first matched and serves as the table key. tuples holds the current frontier of ancestors.
   * atBottom is stored but never read in this class.
   */
  private class QueryState {

    boolean pathgap;
    boolean atTop;
    boolean atBottom;
    String solnTupleID;
    Vector tuples;

    /**
     * ascend sets pathgap. The candidate starts with the single tuple t in its frontier, which may
     * be null when a parent lookup failed.
     */
    public QueryState(boolean ascend, boolean top, boolean bottom,
        SuperTuple t, String tid) {

      pathgap = ascend;
      atTop = top;
      atBottom = bottom;
      tuples = new Vector();
      tuples.addElement(t);
      solnTupleID = tid;
    }

    public QueryState(boolean ascend, boolean top, boolean bottom, String tid) {

      pathgap = ascend;
      atTop = top;
      atBottom = bottom;
      tuples = new Vector();
      solnTupleID = tid;
    }

    public String toString() {

      StringBuffer out = new StringBuffer();
      SuperTuple t;
      out.append("QueryState: gap " + pathgap + " top " + atTop +
          " ID: " + solnTupleID);
      out.append(" Tuples: ");
      Enumeration e = tuples.elements();
      while (e.hasMoreElements()) {
        t = (SuperTuple) e.nextElement();
        out.append(" " + t.getTupleID().getID());
      }
      return out.toString();
    }

  }
}
