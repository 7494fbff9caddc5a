package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Range;

/**
 * This class is used to perform an scan functions over the index T-Tree structure.
 */

public class ScanBlock{

  /**
   * Null during a range scan; then _range holds the bounds.
   */
  Object _searchValue;         // the key value we're using to search for
  Range _range;                // the Range used in search
  TTreeRoot _root;             // the T-Tree root for the scan
  TSMMDB _tsMMDB;              // the in memory db itself.
  TTreeNode _currentNode;      // the node we're currnetly on.
  /**
   * 1-based position of the next element to return within _currentNode.
   */
  int _mark;                   // the mark we're currently on.
  /**
   * If the node's update count changes after this snapshot, the scan stops instead of reading
   * elements that may have shifted.
   */
  int _lastState;              // the last update count of the current node.
  boolean _done;               // flag indicating if the search is over or not.

  /**
   * Create the ScanBlock and set it to scan for the begginning of the search target.
   * @param searchValue_ either the value wanted or a Range.  The scanBlock will "move" to the
   *                     begining of this search for the tuple space.
   * @param root_ the TTree to which we're attached.
   */
  public ScanBlock( Object searchValue_, TTreeRoot root_ ) throws TupleSpaceException{
    SearchStruct searchStruct;
    _root = root_;
    _tsMMDB = _root._tsMMDB;
    //handle range searches separately.
    if (searchValue_ instanceof Range){
      initRangeScan((Range)searchValue_);
      return;
    }
    _searchValue =  searchValue_;
    _range = null;
    //first we need find the current location of _searchValue in the tree.

    searchStruct = _root.tTreeSearch( _searchValue );

    _currentNode = searchStruct._markNode;

    if( searchStruct._found ){
      _lastState = _currentNode._updateCount;
    } else {
      // A search that found nothing starts the scan already done.
      _lastState = 0;
    }
    _mark = searchStruct._mark;

    _done = !searchStruct._found;
  }

  /**
   * getNextTuple will position this scanBlock one super tuple beyond its current position and 
   * return the tuple the scanBlock was positioned on.
   */
  public ResultTuple getNextTuple(){
    if( _done ){ return null; }  //if we're done, get out of here.

    // The node changed since the scan was positioned; stop rather than return a possibly wrong
    // tuple.
    if ( _lastState != _currentNode._updateCount ){
      Debug.out( "ScanBlock.getNextTuple(): " + _lastState + " !+ " + _currentNode._updateCount);  //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    }

    //remember the current tuple.
    MMTupleID currentTID = _currentNode.tNodeGetElement(_mark);
    
    //see if we're done.
    try {
      if (_range == null ){
        // An exact-match scan ends at the first element whose key differs from the search value.
        _done = ((_root._keySpec.compare(_searchValue, currentTID )) != KeySpec._EQUAL);
      } else {
        //see if the mark tuple is out of range of the upper bound.
        if ( _range.getUpper() != null ){
          // A range scan continues only while the upper bound is strictly greater than the current
          // key, so the upper bound itself is excluded.
          _done = (_root._keySpec.compare(_range.getUpper(), currentTID )) != KeySpec._GREATER_THAN;
        }
      }
    }catch ( Exception e ){
      Debug.out(e );
      _done = true;
      return null;  //something strange happened here.
    }

    if (_done) return null; //nothing to return if we're done.

    // Advance first, then move to the successor node once past the last element; the tuple saved
    // above is still returned.
    _mark++;
    if( (_mark > _currentNode.tNodeCount()) && !_done ){
      _done = getNextNode();
    }

    SuperTuple currTuple = _tsMMDB.fetchTuple( currentTID );
    ResultTuple retval = new ResultTuple( currentTID, currTuple );
    return retval;
  }

  /**
   * Call this method to position the scanBlock at the next node in the tree.
   * @return true if there is no next node.
   */
  private boolean getNextNode() {
    boolean retval = false; //by default, our result is good.
    
    // In-order successor: the leftmost node of the right subtree, otherwise the first ancestor
    // reached from its left side.
    if( _currentNode._rightChild != null ){
      _currentNode = _currentNode._rightChild;
      while( _currentNode._leftChild != null ){
        _currentNode = _currentNode._leftChild;
      }
    } else {
      TTreeNode parent;
      while( ((parent=_currentNode._parent) != null) &&
             ( parent._rightChild == _currentNode ) ){
        _currentNode = parent;
      }
      if( parent == null ){
        _currentNode = null;
        return true; //reached the end of the tree.
      }
      _currentNode = parent;
    }
    // Positions restart at 1 in every node because elements are stored 1-based.
    _mark = 1;
    _lastState = _currentNode._updateCount;
    return retval;
  }

  /**
   * Set up this scan for a range search.
   * @param range_ the range object to be used for the search.
   */
  private void initRangeScan( Range range_ ) throws TupleSpaceException{
    _range = range_;
    _searchValue = null;
    // The lower bound is excluded: when it is present, every equal key is skipped first.
    SearchStruct searchStruct = _root.tTreeSearch( _range.getLower() );
    //if the lower bound is in the tree, skip past all tuples equal to it.
    if ( searchStruct._found ){
      // A nested exact-match scan runs until it is exhausted, leaving its position just past the
      // last key equal to the lower bound.
      ScanBlock scanner = new ScanBlock( range_.getLower(), _root );
      while ( scanner.getNextTuple() != null );
      //take over the position of the scanner.
       _mark = scanner._mark;
       _currentNode = scanner._currentNode;
       _lastState = scanner._lastState;
       if ( _currentNode == null ){
         _done = true;//it will be the first time out.
         return;
       }
    } else {
      _currentNode = searchStruct._markNode;
      if ( _currentNode == null ){
        _done = true;//it will be the first time out.
        return;
      }
      _lastState = _currentNode._updateCount;
      // An unsuccessful search leaves the mark just left of where the bound would go, so the next
      // slot is the first larger key.
      _mark = searchStruct._mark + 1; //_mark + 1
      if( (_mark > _currentNode.tNodeCount()) && !_done ){
        _done = getNextNode();
      }
      //if _done is true, we knew we've got an empty set.
      if ( _done ){
        return;
      }
    }
    //check whether the first tuple is already beyond the upper bound.

     if ( _range.getUpper() != null ){
       // Marks the scan done at once when the first candidate is already at or above the upper
       // bound.
       MMTupleID currentTID = _currentNode.tNodeGetElement(_mark);
       _done = (_root._keySpec.compare(_range.getUpper(), currentTID )) != KeySpec._GREATER_THAN;
     }
  }
}
