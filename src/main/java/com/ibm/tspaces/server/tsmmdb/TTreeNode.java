package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;

/**
 * A node of the T-Tree.  Elements are stored 1-based in slots 1..60; slot 60
 * also holds a copy of the node's last element.
 */

public class TTreeNode{

	  /**
	   * Any change to the node's elements must raise this count; ScanBlock compares it to notice
	   * changes during a scan.
	   */
	  int _updateCount;
	  int _balance;
	  int _itemCount;
	  TTreeNode _leftChild;
	  TTreeNode _rightChild;
	  TTreeNode _parent;
	  /**
	   * 61 slots: 1..59 hold elements, 60 copies the last element, and slot 0 stays unused.
	   */
	  MMTupleID[] _element;

		public TTreeNode(){
		  _updateCount = 0;
		  _balance = 0;
		  _itemCount = 0;
		  _leftChild = null;
		  _rightChild = null;
		  _parent = null;
		  _element = new MMTupleID[61];
		}

	  public TTreeNode( TTreeNode parent_, MMTupleID tid_ ){
	  /**
	   * Initialize the node with a value.
	   * @param parent_ The parent of this node.
	   * @param tid_ the value to be set as element[1].
	   */
			_element = new MMTupleID[61];
	    initializeTNode(parent_,tid_ );
	  }

	  public void initializeTNode( TTreeNode parent_, MMTupleID tid_ ){
	  /**
	   * Initialize the node with a value.
	   * @param parent_ The parent of this node.
	   * @param tid_ the value to be set as element[1].
	   */
	    _updateCount = 1;
	    _balance = 0;
	    _itemCount = 1;
	    _leftChild = null;
	    _rightChild = null;
	    _parent = parent_;
	    // Clears slots 0..59 only; slot 60 is rewritten by tNodeResetMaxElement.
	    for( int i=0; i<60; i++ ){
	      _element[i] = null;
	    }
	    _element[1] = tid_;
	    tNodeResetMaxElement();
	  }

	  public void initializeTNode(){
	  /**
	   * Initialize the node as empty.
	   */
	    _updateCount = 1;
	    _balance = 0;
	    _itemCount = 0;
	    _leftChild = null;
	    _rightChild = null;
	    _parent = null;
	    for( int i=0; i<60; i++ ){
	      _element[i] = null;
	    }
	  }

	  /**
	   * The caller must ensure both nodes together hold at most 60 items, because slots past 60
	   * are not checked.
	   */
	  public void tNodeMergeUp( TTreeRoot root_, TTreeNode child_ ){
	  /**
	   * Make the current node contain all elements of the child node.
	   * Free the child node if needed.  Assume that we have space to 
	   * hold all the elements (thats why node deletion does merges)
	   * parent contains child_'s items+
	   * @param root_ ptr to the holder of the index.
	   * @param child_ the child who's items are be merged into us.
	   */
	    TTreeNode parent = this;
	    //make the parent contain all of the elements of the child node
	    for( int i=1; i<=child_._itemCount ;i++){
	      // The child's items are appended after the parent's, e.g. parent 10 plus child 5 fill
	      // slots 11..15.
	      parent._element[ parent._itemCount+i ] = child_._element[i];
	    }
	    //put the parent item count up since we used up the child node.
	    parent._itemCount += child_._itemCount;
	    parent.tNodeResetMaxElement();
	    //get rid of the child node.
	    parent._rightChild = null;
	    //free the child node because we won't need it.
	    root_.freeTTreeNode( child_ );
	    //put up the updateCount for the parent.
	    parent._updateCount++; 
	  }

	  public void tNodeMergeLeftChild( TTreeRoot root_, TTreeNode parent_,
	                             TTreeNode child_ ){
	   /**
	    * parent_ becomes child with child_'s elements appended+
	    * @param root_ T-tree holder
	    * @param parent_ the node who's elements will be part of the child once the 
	    *                parent is freed.
	    * @param child_  the child who's elements will be merged into the Parent
	    *                once the parent is freed.
	    */
	    TTreeNode grand_parent = this;
	    //make the child contain all of the elements of the parent node (it's a left child)
	    //stick them all up to the top.
	    for( int i=1; i<=parent_._itemCount ;i++){
	      // The parent's items go after the child's because the parent's keys are larger than
	      // those of its left child.
	      child_._element[child_._itemCount+i] = parent_._element[i];
	    }
	    //add the parent's items all to the node that was its left child.
	    child_._itemCount += parent_._itemCount;
	    child_.tNodeResetMaxElement();
	    //make the grand parent no longer point to the parent.
	    if( grand_parent._leftChild == parent_ ){
	      grand_parent._leftChild = child_;
	    } else {
	      grand_parent._rightChild = child_;
	    }
	    child_._parent = grand_parent;
	    // The surviving child is marked left-heavy.
	    child_._balance = -1;
	    //get rid of the parent node, we don't need it anymore.
	    root_.freeTTreeNode( parent_ );
	  }

	  public MMTupleID tNodeGetElement(int eltno)
	    {return _element[eltno];}

	  public void tNodeResetMaxElement(){
	   /**
	    * Used to set the max item, the extra entry at the end of the node.
	    * It resets the value to the last item.  Always call this routine when adding 
	    * and removing items to and from the tree.
	    */
	   //set the max elt to be the last one.
	    _element[60] = _element[_itemCount];
	  }

	  public boolean tNodeRoomAvail(){
	    // Allows 60 items although slot 60 also holds the copy of the last element.
	    return _itemCount < 60;
	  }

	  public void tNodeEnterRight( MMTupleID tupID, int x )throws TSMMDBIndexException{
	  /**
	   * used to store tupID, after(to the "right" of) x.  The "right" of x is the 
	   * highest numbered element of the node who's value is below (to the left) that
	   * of the value of tupID.
	   * @param tupID the value that will replace x as the new right node.
	   * @param x the place where tupID belongs in the current node.
	   */
	    if( _itemCount >= 60 ){
	      throw new TSMMDBIndexException( "Tried to add too many items to node" );
	    }
	    _itemCount++;
	    // Shifts slots x+1..count-1 up one place to open slot x+1 for tupID.
	    for( int i = _itemCount; i >= x+2; i-- ){
	      _element[i] = _element[i-1];
	    }
	    _element[x+1] = tupID;
	    tNodeResetMaxElement();
	  }

	  public void tNodeEnterLeft( MMTupleID tupID, int x ){
	  /**
	   * Used to make room for a tupID in the T-Tree nodes and set
	   * the value in that position.
	   * @param tupID the value that will replace x as the new left node
	   * @param x the place where tupID belongs in the T-Node.
	   */
	   for( int i = 1; i < x; i++ ){
	      _element[i] = _element[i+1];
	    }
	    _element[x] = tupID;
	  }

	  public MMTupleID tNodeData( int x ){
			return _element[ x ];
	  }

	  public void tNodeDeleteElement( int x ){
	  /**
	   * Delete the specified data element from the node
	   */
	    for( int i = x; i < _itemCount; i++){
	      _element[i] = _element[i+1];
	    }
	    _itemCount--;
	    tNodeResetMaxElement();
	  }

	  public void tNodeDecrCount(){
	    _itemCount--;
	    tNodeResetMaxElement();
	  }

	  public void tNodeSlideRight( int pos ) throws TupleSpaceException{
	  /**
	   * Slide tids to the right.
	   * @param pos the highest numbered position of an element to be slided right to pos+1;
	   */
	    for( int x = pos; x >=1 ; x-- )
	      _element[x+1] = _element[x];
	  }

	  public void tNodeEnterEnd( MMTupleID tid_ ){
	  /**
	   * Enter a new value at the logical end the node.
	   * @param tid_ the tid of the element to be inserted.
	   */
	    _itemCount++;
	    _element[_itemCount] = tid_;
	    // Raises the update count, unlike tNodeEnterRight, so an active scan on this node stops.
	    _updateCount++;
	    tNodeResetMaxElement();
	  }

	  public int tNodeCount(){
	  	return _itemCount;
	  }

	  /**
	   * Recurses over the whole subtree, so the cost grows with the number of nodes.
	   */
	  public int tNodeTotalCount(){
	  /**
	   * Get the total count of elements in the node and all it's descendants
	   */
	  	return  _itemCount + (_leftChild != null ? _leftChild.tNodeTotalCount() : 0) +
	  	                     (_rightChild != null ? _rightChild.tNodeTotalCount() : 0);
	  }

	  public void tNodeUpdate(){ _updateCount++;}

	  public void newTNodeAdded( TTreeRoot root_p, TTreeNode node_p, 
	                             MMTupleID rec_id_p ) throws TupleSpaceException{
	  /**
	   * Hook called to update auxillary node data when a node is added; does nothing.
	   */
	  }

	  public String toString(){
	    StringBuffer sb = new StringBuffer( 100 );
	    sb.append( "\nNode: " + _itemCount + " local items ["); //$NON-NLS-1$
	    for( int i=1; i <= _itemCount; i++ ){
	      sb.append( _element[i] + " " );
	    }
	    sb.append( "] left: " );
	    sb.append( _leftChild );
	    sb.append( " right: " );
	    sb.append( _rightChild );
	    sb.append( "\n" );
	    return  sb.toString();
	  }

	  public String toString( String spaces ){
	    String retval =  _itemCount + " local items \n"+spaces+"Left : " +
	                     ((_leftChild!=null)?_leftChild.toString(spaces+"  "):"null") +
	                     "\n"+ spaces + "Right : " + ((_rightChild!=null)?_rightChild.toString(spaces+"  "):"null");
	    return retval;
	  }
	}
