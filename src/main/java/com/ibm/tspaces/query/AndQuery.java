/*
 * Combines two queries: a tuple passes only when both match, and the right one is checked only if
 * the left matches.
 */
package com.ibm.tspaces.query;

import com.ibm.tspaces.SuperTuple;

/** Selects the tuples that both queries select. */
public class AndQuery extends Query {
  private Query _left;
  private Query _right;

  public AndQuery(Query left, Query right) {
    _left = left;
    _right = right;
  }

  public boolean matches(SuperTuple tuple) {
    return _left.matches(tuple) && _right.matches(tuple);
  }

  public IndexQuery getIndexQuery() {
    // Either side's index can narrow the candidates because matches still tests both sides; the
    // left one wins when both have one.
    IndexQuery q = _left.getIndexQuery();
    return (q != null) ? q : _right.getIndexQuery();
  }

  public String toString() {
    return "AndQuery(" + _left + ", " + _right + ")";
  }
}
