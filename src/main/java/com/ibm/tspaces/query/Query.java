package com.ibm.tspaces.query;

import com.ibm.tspaces.SuperTuple;

/**
 * A query that take accepts in place of a template. It travels to the server as the argument of
 * the command, where the database matches the tuples with it, looking them up through the index
 * of an IndexQuery where the space has that index.
 */
public abstract class Query extends SuperTuple {

  /** True when the tuple satisfies the query. */
  public abstract boolean matches(SuperTuple tuple);

  /** The IndexQuery whose index can find the candidates, or null. */
  public abstract IndexQuery getIndexQuery();
}
