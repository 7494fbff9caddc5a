package com.ibm.tspaces.query;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;

import java.io.Serializable;

/**
 * Selects the tuples whose field of the given name holds the given value, or a value inside the
 * given Range (bounds excluded). Named fields are indexed under their name.
 */
public class IndexQuery extends Query {
  private String _indexName;
  private Serializable _key;

  /** @param key the value, or a Range */
  public IndexQuery(String indexName, Serializable key) {
    _indexName = indexName;
    _key = key;
  }

  public String getIndexName() {
    return _indexName;
  }

  /** The value or Range of the query. */
  public Object getKey() {
    return _key;
  }

  /**
   * A tuple matches when any field of the index name holds the key or lies inside the Range. A
   * field whose value cannot be compared with the key is skipped, so the remaining fields are
   * still tried.
   */
  public boolean matches(SuperTuple tuple) {
    for (int i = 0; i < tuple.numberOfFields(); i++) {
      try {
        Field f = tuple.getField(i);
        if (_indexName.equals(f.getName()) && inRange(f.getValue()))
          return true;
      } catch (Exception e) {
        // a value of a class the key does not compare with
      }
    }
    return false;
  }

  private boolean inRange(Object value) {
    if (!(_key instanceof Range))
      return _key.equals(value);
    // The bounds are read back as Comparable. Example: Range(1, 5) accepts 2, 3 and 4, but not 1
    // or 5.
    Comparable lower = (Comparable) ((Range) _key).getLower();
    Comparable upper = (Comparable) ((Range) _key).getUpper();
    return value != null && (lower == null || lower.compareTo(value) < 0)
        && (upper == null || upper.compareTo(value) > 0);
  }

  /**
   * An IndexQuery names its own index, so it serves as its own lookup.
   */
  public IndexQuery getIndexQuery() {
    return this;
  }

  public String toString() {
    return "IndexQuery(" + _indexName + "=" + _key + ")";
  }
}
