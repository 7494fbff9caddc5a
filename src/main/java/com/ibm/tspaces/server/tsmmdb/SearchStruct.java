package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Result of a search in the T-Tree.
 */

public class SearchStruct{
  
  //Houses node, mark pair that matches the search.
  //If search fails, Mark points to the right of
  //where the search element should be (_found == false).
  //if search succeeds (_found == true) then mark 
  //is the value found.

  //markNode = Null means that the right node to scan 
  //is beyond the current node
  
  public int _mark;
  /**
   * Null means the position lies beyond this node, in a later node.
   */
  public TTreeNode _markNode;
  
  //the _overFlowNode contains the value of the greatest
  //node that is to the left of the node passed in
  //if its the one passedin key_info found, we'll remember
  //the key_info of the last mark in _markNode.  This gets set even
  //if our target was the current node (weird don't ask).
  public TTreeNode _overFlowNode;
  public boolean _found;

  /**
   * Constructor.
   */
  public SearchStruct( int newMark_, TTreeNode newMarkNode_,
                       TTreeNode newOverFlowNode_, boolean newFound_ ){
    _mark = newMark_;
    _markNode = newMarkNode_;
    _overFlowNode = newOverFlowNode_;
    _found = newFound_;
  }

  /**
   * Walks right from a found position through equal keys until it reaches the entry holding tid_,
   * so one tuple is located among duplicates.
   */
  public static SearchStruct scanRightForTID( SearchStruct searchStruct_, MMTupleID tid_, 
                                              Object keyVal_ , TTreeRoot root_ )
                                              throws TupleSpaceException{
  /**
   * used to find the node|_mark structure where tid_ is placed in the 
   * T-Tree.  This method will scan right from searchStruct_.
   * @param searchStruct_ the origional SearchStruct up to witch we're going to scan.
   * @param tid_ the TID for which we're looking.
   * @param keyVal_ the search value for the current index.
   */
    if (!searchStruct_._found){
       // Without a found position there are no equal keys to scan, so the input comes back
       // unchanged.
       System.out.println("scanRightForTID called on false searchStruct.");
       return searchStruct_;
    }
     int currMark = searchStruct_._mark;
     TTreeNode currNode = searchStruct_._markNode;
     TTreeNode currOverFlow = searchStruct_._overFlowNode;
     boolean done = false;
     // Stops on a TID match, when the tree ends, or when the key stops matching; _found in the
     // result tells which.
     while(!done && !(currNode._element[currMark]).equals( tid_ )){
        currMark++;
        if(currMark > currNode.tNodeCount() ){
          currNode = SearchStruct.getNextNode( currNode );
          //past the end of the tree, the tid is not there.
          if (currNode == null){
            done = true;
            break;
          }
          //now set the overflow node for the next node.
          if (currNode._leftChild != null){
            // The overflow node is the rightmost node of the new node's left subtree, or the node
            // itself when it has no left child.
            currOverFlow = currNode._leftChild;
            while (currOverFlow._rightChild != null){ currOverFlow = currOverFlow._rightChild; }
          } else currOverFlow = currNode;
          currMark = 1;
        }
        //stop once the key no longer matches.
        done = (currNode == null) ||
               (root_._keySpec.compare(keyVal_, currNode._element[currMark]) != KeySpec._EQUAL);
     }
     return new SearchStruct( currMark, currNode, currOverFlow, !done );
  }

  /**
   * Returns null when lastNode_ is the last node in order.
   */
  private static TTreeNode getNextNode( TTreeNode lastNode_ ){
  /**
   * Used to find the next node in the T-Tree.
   * @param lastNode_ the node that we'd like to find the successor for.
   */
    TTreeNode currNode = lastNode_;
    //in-order successor: leftmost node of the right subtree, else the first ancestor reached from the left.
    if( currNode._rightChild != null ){
      currNode = currNode._rightChild;
      while( currNode._leftChild != null ){
        currNode = currNode._leftChild;
      }
      return currNode;
    } else {
      TTreeNode parent;
      while( ((parent=currNode._parent) != null) &&
             ( parent._rightChild == currNode ) ){
        currNode = parent;
      }
      currNode = parent;
      return currNode;
    }
  }


  public String toString(){
    return "Mark: " + _mark+ ", markNode: "+ _markNode +
           ", overFlowNode: "+_overFlowNode+"Found: " + _found; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
  }
}
