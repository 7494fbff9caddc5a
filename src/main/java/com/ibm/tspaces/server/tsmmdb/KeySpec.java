package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tscompare.TSCompare;
import com.ibm.tspaces.server.tscompare.TSCompareString;

/**
 * This class contains information about an index and is used for searches over it.
 */

public class KeySpec{
  
  // _tsmmdb is needed to fetch the tuples whose keys are compared
  TSMMDB _tsmmdb;
  /**
   * Class of the key values this index holds; isCompatible checks requested key classes against
   * it.
   */
  Class _class;
  String _fieldName;
  boolean _comparable = false;
  TSCompare _compare;
  Object _keyVal; 
  boolean _isStructIndex;  //true for structure indexes.
  boolean _isTimeStampIndex;

  /**
   * Prefix for comparator lookup: a java.lang class X is compared by a class named this prefix
   * followed by X.
   */
  private static final String TSCOMPARE_CLASS = "com.ibm.tspaces.server.tscompare.TSCompare"; //$NON-NLS-1$

  /**
   * <code>_GREATER_THAN</code> is a scanBlock comparison flag.  It is intended that the
   * return of compareTo methods in the scanBlocks will contain one of these values.
   */
  public static final int _GREATER_THAN = 1;
  /**
   * <code>_LESS_THAN</code> is a scanBlock comparison flag.  It is intended that the
   * return of compareTo methods in the scanBlocks will contain one of these values.
   */
  public static final int _LESS_THAN = -1;
  /**
   * <code>_EQUAL</code> is a scanBlock comparison flag.  It is intended that the
   * return of compareTo methods in the scanBlocks will contain one of these values.
   */
  public static final int _EQUAL = 0;

  /**
   * Constructor.
   */
  public KeySpec(Class keyClass_, TSMMDB tsmmdb_, String fieldName_) throws TupleSpaceException{
    _tsmmdb = tsmmdb_;
    _fieldName = fieldName_;
    _class = keyClass_;
    _compare = null;
    _keyVal = null;

    //if its an "index within the structure" set the flag
    //that indicates to use it the structure name for
    //indexing.
    _isStructIndex = _fieldName.equals( "Structure Index" ); //$NON-NLS-1$
    // A field literally named "Structure Index" or "TimeStamp Index" selects the special index
    // kinds instead of a named tuple field.
    _isTimeStampIndex = _fieldName.equals( "TimeStamp Index" ); //$NON-NLS-1$

    // find out whether the key class can be compared directly.
    
    try {
      // Keys that implement Comparable are compared directly, so no TSCompare object is built for
      // them.
      Class comparable = Class.forName("java.lang.Comparable"); //$NON-NLS-1$
      if (comparable.isAssignableFrom(keyClass_) ){
        _comparable = true;
      }
    } catch ( ClassNotFoundException cnf ){
      if(Debug.ON) Debug.out( cnf );
      _comparable = false;
    }

    // Non-Comparable keys need a TSCompare helper; any class outside java.lang is rejected as an
    // index key.
    if (!_comparable){
      if (keyClass_.getName().equals("java.lang.String")){ //$NON-NLS-1$
        _compare = new TSCompareString();
      }
      else {
        String newClassName = keyClass_.getName();
        if (!newClassName.startsWith("java.lang.")){ //$NON-NLS-1$
          throw new TupleSpaceException("Invalid Index: "+fieldName_+" class: "+newClassName); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Dropping the 10-character "java.lang." prefix: a key class java.lang.Foo maps to
        // com.ibm.tspaces.server.tscompare.TSCompareFoo.
        newClassName = TSCOMPARE_CLASS+newClassName.substring(10);
        Class newClass = null;
        try {
          newClass = Class.forName(newClassName);
        } catch ( ClassNotFoundException cnfe ){
          throw new TupleSpaceException("Invalid Index: "+fieldName_+"Couldn't load class "+newClassName); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
          _compare = (TSCompare)newClass.newInstance();
        } catch ( InstantiationException ie ){
          throw new TupleSpaceException("Invalid Index: "+fieldName_+"Couldn't instantiate class "+newClassName); //$NON-NLS-1$ //$NON-NLS-2$
        } catch ( IllegalAccessException iae ){
          throw new TupleSpaceException("Invalid Index: "+fieldName_+"Couldn't access class "+newClassName); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
  }

  /**
   * get the value for an index
   * @param keyTID_ - the tupleID of the super tuple
   */
  public Object getKeyValue( MMTupleID keyTID_ ) throws TupleSpaceException{
    // A tuple id that no longer resolves to a tuple yields a null key, which compare() orders
    // below every non-null key.
    SuperTuple keyTuple = _tsmmdb.fetchTuple( keyTID_ );
    if ( keyTuple == null ){
      return null;
    }
    if ( _isStructIndex ){
      return keyTuple.structureName();
    } else if ( _isTimeStampIndex ){
      return new Long( keyTuple.getTimeStamp() );
    } else {
      //first see if the parent class of the tid is IndexTupleID
      if( keyTID_ instanceof IndexTupleID ){
      	// An IndexTupleID carries the field position directly, so the lookup by field name is
      	// skipped.
      	int i = ( (IndexTupleID)keyTID_ ) ._fieldIndex;
        Field keyField = keyTuple.getField( i );
        return keyField.getValue();
      } else {
        //otherwise search by name
        return  getKeyValue( keyTuple );
      }
    }
  }
  
  /**
   * get the value for an index
   * @param keyTuple_ - supertuple to get the key from.
   */
  public Object getKeyValue( SuperTuple keyTuple_ ) throws TupleSpaceException{
    if ( _isStructIndex ){
      return keyTuple_.structureName();
    } else if ( _isTimeStampIndex ){
      return new Long( keyTuple_.getTimeStamp() );
    }
    Field keyField = keyTuple_.getField(_fieldName);
    return keyField.getValue();
  }
  
  /** 
   * This method will return true if the given class is compatible with the 
   * class for this index.
   * @param keyClass_ the target key class.
   * @return true if the key class specified is compatible.
   */
  public boolean isCompatible( Class keyClass_ ){
    // Equal class names count as compatible even when the Class objects differ.
    if ( keyClass_.getName().equals(_class.getName())){
      return true;
    }
    // Otherwise the index class must be the requested class or a subtype of it.
    boolean assignable = keyClass_.isAssignableFrom( _class );
    return assignable;
  }

  /**
   * Compare keyVal_ with the key for the tuple to which targetTID_ points.
   * @param keyVal_ the wanted key value.
   * @param targetTID_ the tid of the target tuple that we're comparing with the keyval.
   */
  public int compare( Object keyVal_, MMTupleID targetTID_ ){
    // A failed key fetch is reported as _GREATER_THAN, so a scan never treats an unreadable tuple
    // as a match.
    try{
      Object targetVal = getKeyValue( targetTID_ );
      return compare( keyVal_, targetVal );
    } catch ( TupleSpaceException e ){
      Debug.out( 0, e );
      return _GREATER_THAN;
    }
  }

  /**
   * compare keyVal_ with the targetVal.
   * @param keyVal_ a key value.
   * @param targetVal the value of a key in the T-Tree we're comparing with keyVal_.
   * @return _GREATER_THAN, _EQUAL, or _LESS_THAN depending on which is greater (key or target)
   */
  public int compare( Object keyVal_, Object targetVal  ){
    try {
      // Null ordering: two nulls are equal and a null sorts below any non-null value.
      if (keyVal_ == null ){
      	//if they're both null consider them equal
        if( targetVal == null ){
          return _EQUAL;
        } else {
        	//if only our key is null, its less.
          return _LESS_THAN;
        }
      }
      if ( targetVal == null ){
      	//if only the target is null, it's less (i.e. we're greater)
      	//we shouldn't get any null keys.
        return _GREATER_THAN;
      }
      
      int returns;
      
      //compareTo results are normalized to the comparison flags.
      if (_comparable){
        // compareTo may return any magnitude, e.g. 7 or -3; it is folded to 1, -1 or 0, because
        // scans test for exactly != 1 and != 0.
        returns =  ((Comparable)keyVal_).compareTo(targetVal);
        if ( returns > 0 ){
          returns = _GREATER_THAN;
        } else if ( returns < 0 ){
          returns = _LESS_THAN;
        } else {
          returns = _EQUAL;
        }
      } else {
        returns = _compare.compare(keyVal_,targetVal);
      }
      return returns;
    } catch ( TupleSpaceException e ){
      Debug.out( 0, e );
      return _GREATER_THAN;
    }
  }
}
