/*
 * Wraps a template tuple as a query and leaves the matching to the template's own matches.
 */
package com.ibm.tspaces.query;

import com.ibm.tspaces.SuperTuple;

/** Selects the tuples that a template matches. */
public class MatchQuery extends Query {
  private SuperTuple _template;

  public MatchQuery(SuperTuple template) {
    _template = template;
  }

  public boolean matches(SuperTuple tuple) {
    return _template.matches(tuple);
  }

  public IndexQuery getIndexQuery() {
    // Null tells the caller that no index can narrow the candidates.
    return null;
  }

  public String toString() {
    return "MatchQuery(" + _template + ")";
  }
}
