/*
 * Records where one XML node sits in a tuple-space document tree: its attributes, its node type,
 * its parent, and its children in document order. Parent and child links are stored only as
 * TupleIDs. The methods that return SuperTuple objects look those IDs up in the TSDB each time
 * they are called, through getTuple. Text content is not held here; it lives in the owning tuple's
 * "tupleContent" field, which getTupleValue and setTupleValue read and write.
 */
package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSDB;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/* This class represents an XML Document Node within Tuplespace
 * The Node Types are :
 *
 *  Element (tagName, 0+ children, 0- elements, attributes)
 *  Text (refers to parent, tupleValue)
 *  CDATA (as Text)
 */
public class XTuple implements Serializable {

	/**
	 * Keeps the serialization stream identifier fixed, so stored instances still deserialize while
	 * this value is unchanged.
	 */
	static final long serialVersionUID = -7046454310402069602L;

  /**
   * The three type codes form the range 0..2 that getTupleType and setTupleType check against.
   */
  public static final int CDATA_TUPLE = 0;
  public static final int ELEMENT_TUPLE = 1;
  public static final int TEXT_TUPLE = 2;
  Vector attributes;
  TupleTree thisTree;
  Vector childTuples;
  TupleID parentTuple;
  /**
   * -1 marks an unset type, so getTupleType throws until setTupleType has been called.
   */
  int tupleType = -1;
  /**
   * Transient, so it is not written when the object is serialized; ID lookups need it.
   */
  transient TSDB db = null;

  public XTuple(TupleTree tt, TSDB dbPtr, String cID) {
    attributes = new Vector();
    thisTree = tt;
    childTuples = new Vector();
    parentTuple = null;
    db = dbPtr;
  }

  /**
   * Passes a null client ID to the database, and logs any exception and returns null, so callers
   * can receive null tuples.
   */
  private SuperTuple getTuple(TupleID tupleID) {
    SuperTuple t = null;
    try {
      t = db.fetchTupleById(null, tupleID);
    }catch(Exception e) {
      Debug.out(0, e);
    }
    return t;
  }

  public TupleTree getTupleTree() {

    return thisTree;
  }

  /**
   * Looks up each child ID in order, so the result is one element per ID; a failed lookup leaves a
   * null in that position.
   */
  public Vector getChildTuples() {

    Vector retVect = new Vector();
    TupleID tid;
    Enumeration e = childTuples.elements();
    while (e.hasMoreElements()) {
      tid = (TupleID) e.nextElement();
      retVect.addElement(getTuple(tid));
    }
    return retVect;
  }

  /**
   * Returns a shallow copy, so the caller can change the list without changing this node's
   * children.
   */
  public Vector getChildTupleIds() {

    return (Vector) childTuples.clone();
  }

  public SuperTuple getFirstChild() {
    if (childTuples.isEmpty())
      return null;
    return getTuple((TupleID) childTuples.elementAt(0));
  }

  public SuperTuple getLastChild() {
    if (childTuples.isEmpty())
      return null;
    return getTuple((TupleID) childTuples.elementAt(childTuples.size() -
        1));
  }

  public boolean hasChildTuples() {
    return (childTuples.isEmpty() ? false : true);
  }

  /**
   * Finds refChild by ID with indexOf, which uses equals, and shifts it and later children right;
   * returns false and leaves the list unchanged if refChild is not a child.
   */
  public boolean insertBefore(SuperTuple newChild, SuperTuple refChild) {
    int i = childTuples.indexOf(refChild.getTupleID());
    if (i < 0) {
      return false;
    }
    childTuples.insertElementAt(newChild.getTupleID(), i);
    return true;
  }

  public void appendChild(SuperTuple newChild) {
    childTuples.addElement(newChild.getTupleID());
  }

  public void appendChild(TupleID newChildTID) {
    childTuples.addElement(newChildTID);
  }

  public boolean removeChild(Tuple oldChild) {
    int tupNumber = childTuples.size();
    TupleID tid = oldChild.getTupleID();
    return childTuples.removeElement(tid);
  }

  public boolean replaceChild(SuperTuple newChild, SuperTuple oldChild) {
    int i = childTuples.indexOf(oldChild.getTupleID());
    if (i < 0) {
      return false;
    }
    childTuples.setElementAt(newChild.getTupleID(), i);
    return true;
  }

  /**
   * Does a fresh database lookup on every call; only the ID is cached.
   */
  public SuperTuple getParentTuple() {
    if (parentTuple == null) {
      return null;
    } else {
      return getTuple(parentTuple);
    }
  }

  public TupleID getParentID() {
    return parentTuple;
  }

  public void setParentTuple(TupleID parentID) {
    parentTuple = parentID;
  }

  /**
   * Throws for any code outside 0..2, including the initial -1.
   */
  public int getTupleType() throws XTupleException {
    if ((tupleType < CDATA_TUPLE) || (tupleType > TEXT_TUPLE)) {
      throw new XTupleException("Returning Invalid TupleType!");
    }
    return tupleType;
  }

  public void setTupleType(int tt) throws XTupleException {
    if ((tt < CDATA_TUPLE) || (tt > TEXT_TUPLE)) {
      throw new XTupleException("Setting Invalid TupleType!");
    }
    tupleType = tt;
  }

  /**
   * Reads from the tuple passed in, not from this object; returns null when that tuple has no
   * "tupleContent" field.
   */
  public String getTupleValue(SuperTuple thisTuple) throws
      TupleSpaceException {
    if (thisTuple.fieldExists("tupleContent")) {
      return (String) thisTuple.getField("tupleContent").getValue();
    } else {
      return null;
    }
  }

  /**
   * Overwrites the field when it exists and adds it otherwise, so the tuple ends with exactly one
   * "tupleContent".
   */
  public void setTupleValue(SuperTuple thisTuple, String newValue) throws
      TupleSpaceException {
    if (thisTuple.fieldExists("tupleContent")) {
      thisTuple.setValue("tupleContent", newValue);
    } else {
      thisTuple.add("tupleContent", newValue);
    }
  }

  public String getAttribute(String attrName) {

    if (attributes.isEmpty())
      return null;
    Enumeration e = attributes.elements();
    while (e.hasMoreElements()) {
      TAttr attr = (TAttr) e.nextElement();
      if (attr.match(attrName))
        return attr.getValue();
    }
    return null;
  }

  /**
   * Removes the first attribute matching attrName and then appends the new pair, so replacing
   * moves it to the end: [a,b] with a set to x becomes [b, a=x].
   */
  public void setAttribute(String attrName, String attrValue) {

    if (attributes.isEmpty()) {
    } else {
      int j = attributes.size();
      for (int i = 0; i < j; i++) {
        TAttr attr = (TAttr) attributes.elementAt(i);
        if (attr.match(attrName)) {
          attributes.removeElementAt(i);
          break;
        }
      }
   }
      attributes.addElement(new TAttr(attrName, attrValue));

  }

  /**
   * Removes only the first matching attribute and returns false when none matches.
   */
  public boolean removeAttribute(String attrName) {
    boolean result = false;

    if (attributes.isEmpty()) {
    } else {
      int j = attributes.size();
      for (int i = 0; i < j; i++) {
        TAttr attr = (TAttr) attributes.elementAt(i);
        if (attr.match(attrName)) {
          attributes.removeElementAt(i);
          return true;
        }
      }
    }

    return result;
  }

  /**
   * Shallow copy: the list is new but the TAttr objects are shared.
   */
  public Vector getAttributes() {
    return (Vector) attributes.clone();
  }

  public String toString() {
    StringBuffer out = new StringBuffer();
    out.append("XTuple: Attributes: ");
    Enumeration e = attributes.elements();
    while (e.hasMoreElements()) {
      TAttr tat = (TAttr) e.nextElement();
      out.append(tat.getName() + ":" + tat.getValue() + ";");
    }
    if (thisTree == null) {
      out.append("TupleTree Pointer is Null!!");
    }
    if (parentTuple != null) {
      out.append(" ParentTuple: " + parentTuple.getID() + ";");
    }
    out.append(" ChildTuples: ");
    e = childTuples.elements();
    TupleID tid;
    while (e.hasMoreElements()) {
      tid = (TupleID) e.nextElement();
      out.append("  child:" + tid.getID() + " ");
    }
    return out.toString();
  }

}
