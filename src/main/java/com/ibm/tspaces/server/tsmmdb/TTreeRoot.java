package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/*
 * 
 * This TTreeRoot class implements a t-tree.  It takes in a KeyField and an
 * indexName. It will then build a t-tree structure and will provide all the 
 * services required to insert and tupleID into a tsSpace data table by a keyField and the name 
 * which the tree is tracking.
 * 
 */

public class TTreeRoot {
	/**
	 * Creates a new TTree with given key type, reference to table, and unique or
	 * allow duplicates index
	 * 
	 * @param keyClass_
	 * @param indexName_
	 * @param tsMMDB_
	 * @throws TupleSpaceException
	 */
	public TTreeRoot(Class keyClass_, String indexName_, TSMMDB tsMMDB_, boolean isUnique_)
			throws TupleSpaceException {
		// Every tree starts empty, with no nodes and an empty free list. Recycled nodes are never
		// shared with another TTreeRoot.
		_tsMMDB = tsMMDB_;
		_root = null;
		_unique = isUnique_;
		_freeNodeCount = 0;
		_freeList = null;
		_keySpec = new KeySpec(keyClass_, _tsMMDB, indexName_);
	}

	/**
	 * @return number of nodes in this index's tree
	 */
	public int getNodeCount() {
		int nodeCount = this._nodeCount;
		return nodeCount;
	}

	/**
	 * @return number of items in this index's tree
	 */
	public int getItemCount() {
		int itemCount = this._itemCount;
		return itemCount;
	}

	/**
	 * @return number of total items in this index's tree
	 */
	public int getTotalItemCount() {
		// Requires a non-empty tree. When _root is null this call throws NullPointerException.
		int totalItemCount = _root.tNodeTotalCount();
		return totalItemCount;
	}

	/**
	 * @return the keySpec object
	 */
	public KeySpec getKeySpec() {
		return this._keySpec;
	}

	/**
	 * Returns a tnode to the free list
	 * 
	 * @param tNode_
	 */
	public void freeTTreeNode(TTreeNode tNode_) {
		// if the list is not too big, add the node
		if (this._freeNodeCount < _MAX_FREE) {
			// A freed node is chained through its _parent field, so the free list needs no extra
			// link field. This overwrites any parent link the node had. Once _MAX_FREE (50) nodes
			// are held, further nodes are simply dropped. The caller adjusts _nodeCount.
			tNode_._parent = this._freeList;
			this._freeList = tNode_;
			this._freeNodeCount++;
		}
	}

	/**
	 * Here we need to recycle data nodes if possible
	 * 
	 * @param parent_
	 * @param tid_
	 */
	private TTreeNode newTTreeNode(TTreeNode parent_, MMTupleID tid_) throws TSMMDBException {
		TTreeNode returnNode;

		// test the freeList
		if (this._freeNodeCount > 0) {
			// A positive count with a null list means the count and the list disagree, so this
			// fails rather than handing out null.
			if (this._freeList == null) {
				throw new TSMMDBIndexException("Problem with freelist");
			}

			// remove from free list
			returnNode = this._freeList;
			this._freeList = this._freeList._parent;

			// A reused node still holds its old links and items until initializeTNode resets them.
			returnNode.initializeTNode(parent_, tid_);
			this._freeNodeCount--;
		} else {
			returnNode = new TTreeNode(parent_, tid_);
		}
		// _nodeCount rises for both reused and newly built nodes.
		this._nodeCount++;

		return returnNode;
	}

	/**
	 * insert a tid- test is unique if requested- find the node where the tid should
	 * go (if it exists) creates a new node, splits any existing node, or inserts a
	 * tid Balances index tree if inserted item created additional nodes
	 * 
	 * @param tid_
	 * @throws TupleSpaceException
	 */
	public void tTreeInsert (MMTupleID tid_) throws TSMMDBException, TupleSpaceException {
		TTreeNode p, parent;
		String rn = "tTreeInsert";
		
		// leaving this block early means no new node was added, so no rebalancing is needed
		inserted: {
		// Breaking out of the "inserted" block means the item fit into an existing node, so no
		// rebalancing is done. _itemCount is still incremented afterwards. An empty tree skips the
		// search and gets a one-item root.
		if ((p = this._root) != null) { // need to search the tree
			SearchStruct searchStruct;
			TTreeNode root, markNode;
			Object keyVal;
			MMTupleID itemPassedDown;
			
			root = this._root;
			keyVal = this._keySpec.getKeyValue(tid_);
			
			searchStruct = tTreeSearch(keyVal);

			// In a unique index a duplicate key throws before the tree is touched.
			if (this._unique && searchStruct._found) {
				throw new TSMMDBIndexException("TTreeRoot: Duplicate Index Item in Unique index: "+this._indexName);
			} else {
				p = searchStruct._overFlowNode;
				markNode = searchStruct._markNode;

				int mark;

				mark = searchStruct._mark;

				if (!searchStruct._found) {
					// _vals counts only inserts whose key was not already present.
					_vals++;
				} // end of if not found

				// No node on the search path had a bound at or above the key. The key is larger
				// than everything seen, so it goes at the end of the node where the descent
				// stopped.
				if (markNode == null) {
					// Create newLeftLeaf as right leaf of the overflow node
					if (p.tNodeCount() < _MAX_ITEMS) {
						p.tNodeEnterEnd(tid_);
						break inserted;
					} else {
						p._rightChild = newTTreeNode(p, tid_);
						p = p._rightChild;
					}
				} else { // Pointer stuff, if not the overflow node
					if (markNode != p) { // not the overflow node
						// A mark below _MIN (0) means the key sorts before markNode's first item.
						// The item then goes to p, the node where the descent ended below
						// markNode.
						if (mark < _MIN) {
							// change min/max bounding value
							p.tNodeUpdate();

							if (p.tNodeCount() < _MAX_ITEMS) {
								p.tNodeEnterEnd(tid_);
								break inserted;
							} else {
								p._rightChild = newTTreeNode(p, tid_);
								p.newTNodeAdded(this, p._rightChild, tid_);
								p = p._rightChild;
							}
						} else {
							if (markNode.tNodeRoomAvail()) {
								markNode.tNodeEnterRight(tid_, mark);
								break inserted;
							} else {
								// A full markNode gives up its smallest item (slot _MIN) to make
								// room. If the new key itself sorts first, the new key is what
								// gets passed down instead.
								if (mark >= _MIN) {
									itemPassedDown = markNode.tNodeData(_MIN);
									markNode.tNodeEnterLeft(tid_, mark);
								} else {
									itemPassedDown = tid_;
								}

								// Now we need to place this item passed down into
								// the p node.
								if (p.tNodeRoomAvail()) {
									p.tNodeEnterEnd(itemPassedDown);
									break inserted;
								} else {
									p._rightChild = newTTreeNode(p, itemPassedDown);
									p.newTNodeAdded(this, p._rightChild, itemPassedDown);
									p = p._rightChild;
								}
							}
						}
					} else { // markNode is overflow node
						if (markNode.tNodeRoomAvail()) {
							markNode.tNodeEnterRight(tid_, mark);
							break inserted;
						} else {
							if (mark >= _MIN) {
								itemPassedDown = markNode.tNodeData(_MIN);
								markNode.tNodeEnterLeft(tid_, mark);
							} else { // mark is in leftChild half
								itemPassedDown = tid_;
							}

							// We need to create a leftChild node
							// for the overflow node
							markNode._leftChild = newTTreeNode(p, itemPassedDown);

							markNode.newTNodeAdded(this, markNode._leftChild, itemPassedDown);
							p = markNode._leftChild;
						}
					}
				}

				// The loop climbs while the subtree below parent has grown one level taller. It
				// stops as soon as a parent absorbs the growth or a rotation restores the old
				// height.
				while ((parent = p._parent) != null) { // If/While/break block
						// Test balance of tree after add/split/overflov
					if (parent._leftChild == p) {
						if (parent._balance == _RIGHT_LONGER) {
							// No need to change tree here; we were too left heavy
							// No change in number of levels.
							// The tree is in balance.

							parent._balance = _EVEN;
							// The left side was shorter before, so the subtree height is unchanged
							// and nothing above needs updating.
							break;
						}
						// Tree is not too left heavy.
						else if (parent._balance == _EVEN) {
							// Still not too left heavy.

							// We need to check further up on this.
							p = parent;
							parent._balance = _LEFT_LONGER;
						}

						// Else we're too left heavy
						else {
							TTreeNode pb, pc;

							pb = parent._leftChild;

							if (pb._balance == _LEFT_LONGER) {
								// Single Right Rotation
								pb._parent = parent._parent;

								p = pb._parent;

								if (p == null) {
									this._root = pb;
								} else if (p._leftChild == parent) {
									p._leftChild = pb;
								} else {
									p._rightChild = pb;
								}

								parent._leftChild = pb._rightChild;

								if (pb._rightChild != null) {
									pb._rightChild._parent = parent;
								}

								pb._rightChild = parent;
								parent._parent = pb;
								parent._balance = _EVEN;
								parent = pb;
							} else {
								// Double Left/Right rotation

								pc = pb._rightChild;
								pc._parent = parent._parent;
								p = pc._parent;

								if (p == null) {
									this._root = pc;
								} else if (p._leftChild == parent) {
									p._leftChild = pc;
								} else {
									p._rightChild = pc;
								}

								// If sibling nodes
								if (pc._leftChild == pc._rightChild) {
									// pc is a leaf here, holding only the new item at _MIN, so its
									// count is overwritten rather than summed. Parent's items
									// _MIN.._itemCount-1 move in after it, and parent keeps only
									// its last item. Example: with parent at 60 items, pc ends
									// with 60 and parent with 1. Key order holds because pc sits
									// in parent's left subtree.
									for (int i = _MIN; i < parent._itemCount; i++) {
										pc._element[i + 1] = parent._element[i];
									} // End of for i
									pc._itemCount = parent._itemCount;
									pc.tNodeResetMaxElement();

									parent._element[_MIN] = parent._element[parent._itemCount];
									parent._itemCount = _MIN;
									parent.tNodeResetMaxElement();
								} // End of sibling nodes

								pb._rightChild = pc._leftChild;
								if (pc._leftChild != null) {
									pc._leftChild._parent = pb;
								}

								parent._leftChild = pc._rightChild;
								if (pc._rightChild != null) {
									pc._rightChild._parent = parent;
								}

								pc._leftChild = pb;
								pb._parent = pc;
								pc._rightChild = parent;
								parent._parent = pc;

								// These are the usual AVL double-rotation balances, derived from
								// pc's balance before the rotation.
								parent._balance = (pc._balance == _LEFT_LONGER) ? _RIGHT_LONGER : _EVEN;
								pb._balance = (pc._balance == _RIGHT_LONGER) ? _LEFT_LONGER : _EVEN;

								parent = pc;
							}

							// After any rotation the subtree is back to its height before the
							// insert, so climbing stops.
							parent._balance = _EVEN; // Reset above
							break;
						} // End of else (Left skewed)
					} // End of left subtree case
					else {
						// Inserted into right subtree
						if (parent._balance == _LEFT_LONGER) {
							parent._balance = _EVEN; // Rebalanced
							break;
						} // Was right heavy ...
						else if (parent._balance == _EVEN) {
							// Balanced before
							p = parent;
							parent._balance = _RIGHT_LONGER;
						} // End of balanced before
						else {
							// Heavy to the right already;
							TTreeNode pb, pc;

							pb = parent._rightChild;

							if (pb._balance == _RIGHT_LONGER) {
								// Single Left rotation
								pb._parent = parent._parent;
								p = pb._parent;

								if (p == null) {
									this._root = pb;
								} else if (p._leftChild == parent) {
									p._leftChild = pb;
								} else {
									p._rightChild = pb;
								}

								parent._rightChild = pb._leftChild;

								if (pb._leftChild != null) {
									pb._leftChild._parent = parent;
								}

								pb._leftChild = parent;
								parent._parent = pb;
								parent._balance = _EVEN;
								parent = pb;
							} // End of single left rotation
							else { // Double Left/Right rotation
								pc = pb._leftChild;
								pc._parent = parent._parent;
								p = pc._parent;

								if (p == null) {
									this._root = pc;
								} else if (p._leftChild == parent) {
									p._leftChild = pc;
								} else {
									p._rightChild = pc;
								}

								// If sibling nodes
								if (pc._leftChild == pc._rightChild) {
									// This mirrors the left case. pc sits in pb's left subtree, so
									// pb's smaller items move into pc and pb keeps its largest.
									for (int i = _MIN; i < pb._itemCount; i++) {
										pc._element[i + 1] = pb._element[i];
									} // End of for i
									pc._itemCount = pb._itemCount;
									pc.tNodeResetMaxElement();

									pb._element[_MIN] = pb._element[pb._itemCount];
									pb._itemCount = _MIN;
									pb.tNodeResetMaxElement();
								} // End of sibling nodes

								pb._leftChild = pc._rightChild;

								if (pc._rightChild != null) {
									pc._rightChild._parent = pb;
								}

								parent._rightChild = pc._leftChild;
								if (pc._leftChild != null) {
									pc._leftChild._parent = parent;
								}

								pc._rightChild = pb;
								pb._parent = pc;
								pc._leftChild = parent;
								parent._parent = pc;

								parent._balance = (pc._balance == _RIGHT_LONGER) ? _LEFT_LONGER : _EVEN;
								pb._balance = (pc._balance == _LEFT_LONGER) ? _RIGHT_LONGER : _EVEN;

								parent = pc;
							} // End of double left/right rotation
							parent._balance = _EVEN;
							break;
						} // End of heavy on right side
					} // End of insertion into right subtree

				} // end of if/while
			} // No tuples w/indexField already in the tree
		} // end of if null
		
		else
			this._root = this.newTTreeNode(null, tid_);
		}

		// The count rises even when no node was added, since every path through the block stored
		// one item.
		this._itemCount++;
	}

	/**
	 * Here we have to do a search then a delete on a found case optionally do a
	 * merge if the overflow and the resulting underflow of a node are less than
	 * MAX_ITEMS. Then the rebalancing, if required.
	 * 
	 * @param tid_
	 * @throws TupleSpaceException
	 */
	public void tTreeDelete(MMTupleID tid_) throws TSMMDBException, TupleSpaceException {
		int direction = _RIGHT;
		String rn = "tTreeDelete";

		// try verifying a problem
		if (_root != null && _itemCount != _root.tNodeTotalCount()) {
			// _itemCount must equal the items stored in the nodes before any change is made.
			throw new TSMMDBIndexException("Consistency violation : ");
		}

		TTreeNode p, child, parent;

		if ((p = this._root) == null)
			throw new TSMMDBIndexException("No tree to search");

		SearchStruct searchStruct;
		TTreeNode root, markNode;
		Object keyVal;

		root = this._root;
		keyVal = this._keySpec.getKeyValue(tid_);

		searchStruct = tTreeSearch(keyVal);
		if (searchStruct == null)
			throw new TSMMDBIndexException("tTreeSearch returned null");

		if (!searchStruct._found) {
			Debug.out("searchStruct: mark " + searchStruct._mark + " marknode " + searchStruct._markNode + " overflow "
					+ searchStruct._overFlowNode);

			throw new TSMMDBIndexException("tTreeSearch didn't find node - keyVal=" + keyVal);
		}

		if (!this._unique) {
			// In an index with duplicates, the search finds the first equal key. Scanning right
			// locates the entry holding this exact tid.
			searchStruct = SearchStruct.scanRightForTID(searchStruct, tid_, keyVal, this);

			if (!searchStruct._found) {
				throw new TSMMDBIndexException("The TID to be deleted was not found");
			}

		} // End of insert-duplicates search

		// Breaking out of the "deleted" block means no node was removed, so the tree keeps its
		// shape and rebalancing is skipped. _itemCount is still decremented after the block.
		p = searchStruct._overFlowNode;
		markNode = searchStruct._markNode;

		int mark;
		mark = searchStruct._mark;

		// leaving this block early means no node was removed, so no rebalancing is needed
		deleted: {
		// Try to simplify later
		if (markNode == p) {
			// Element is in overflow node
			p.tNodeDeleteElement(mark);

			// Potential merge with right child
			if (p._rightChild == null) {
				// direction records which side of parent lost a level, for the rebalance loop.
				// Emptying the root leaves parent null, so no rebalancing runs.
				if (p.tNodeCount() > 0) {
					// change min/max bounding value
					p.tNodeResetMaxElement();
					break deleted;
				} else { // node is totally empty, so delete it
					parent = p._parent;

					if (parent != null) {
						if (parent._leftChild == p) {
							parent._leftChild = null;
							direction = _LEFT;
						} else {
							parent._rightChild = null;
							direction = _RIGHT;
						}
					} else {
						this._root = null;
					}

					this._nodeCount--;
					freeTTreeNode(p);
				} // end of if/else
			} else {
				// p is not a leaf, can attempt to merge with right child
				child = p._rightChild;

				// A merge happens only when both nodes fit in one node of _MAX_ITEMS (60). For
				// example, 35 + 25 merges, but 35 + 26 does not.
				if (p.tNodeCount() + child.tNodeCount() <= _MAX_ITEMS) {
					p.tNodeMergeUp(this, child);
					this._nodeCount--;
					direction = _RIGHT;
					parent = p;
				} else {
					// change min/max bounding value
					p.tNodeResetMaxElement();
					break deleted;
				}
			} // end else no merge
		} else {
			// Element is in non-overflow node
			// Note: We'll allow a node to have a low number of items rather than
			// promote
			// a glb (or a lub) and trigger an eventual merge.
			// The only exception will be deleted leaf nodes.

			// p is non-overflow node, and markNode is the node w/the marked
			// element

			if (markNode.tNodeCount() > _MIN_ITEMS) {
				// Above _MIN_ITEMS (58) items the node just shrinks. At or below it, the node
				// borrows an item instead of shrinking further.
				markNode.tNodeDeleteElement(mark);

				// change min/max bounding value
				markNode.tNodeResetMaxElement();
				break deleted;
			} else {
				// An item from p refills slot _MIN, so markNode keeps its count and p gives up one
				// item. p lies below markNode on the search path, so p has a parent when it is
				// unlinked below.
				markNode.tNodeSlideRight(mark - 1);
				// * The right node will be in the p
				markNode._element[_MIN] = p._element[_MAX];

				// change min/max bounding value
				markNode.tNodeResetMaxElement();
				p.tNodeDecrCount();

				// Potential merge with left child
				if (p._leftChild == null) {
					if (p.tNodeCount() > 0) {
						// change min/max bounding value
						p.tNodeResetMaxElement();
						break deleted;
					} else { // node empty, so delete it
				        // try verifying a problem
        if ( _root != null && _itemCount - 1 != _root.tNodeTotalCount() ) {
            // _itemCount is only decremented after the block, so these checks compare against
            // _itemCount - 1.
            throw new TSMMDBIndexException ("Consistency violation : ");
        }	
        					parent = p._parent;
						if (parent._leftChild == p) {
							parent._leftChild = null;
							direction = _LEFT;
						} else {
							parent._rightChild = null;
							direction = _RIGHT;
						} // end of if-else
						this._nodeCount--;
							// try verifying a problem
						if ( _root != null && _itemCount - 1 != _root.tNodeTotalCount() ) {
				            throw new TSMMDBIndexException ("Consistency violation : ");
				        }	
						freeTTreeNode(p);
					} // end of if-else
				} else {
					// p is not a leaf, can attempt to merge with left child
					child = p._leftChild;

					if (p.tNodeCount() + child.tNodeCount() <= _MAX_ITEMS) {
						// * here we merge the left and 'p' nodes into the left node.
						parent = p._parent;
						parent.tNodeMergeLeftChild(this, p, child);
						parent = child;

						this._nodeCount--;
						direction = _LEFT;
						// try verifying a problem
						if ( _root != null && _itemCount - 1 != _root.tNodeTotalCount() ) {
							throw new TSMMDBIndexException ("Consistency violation : ");
						}
					} else {
						// change min/max bounding value
						p.tNodeResetMaxElement();
						break deleted;
					} // end else no merge
				} // end no left child
			} // end markNode.tNodeCount > _MIN
		} // end non-overflow node

        // try verifying a problem
        if ( _root != null && _itemCount - 1 != _root.tNodeTotalCount() ) {
            throw new TSMMDBIndexException ("Consistency violation : ");
        }	
 	
		// Now that deletion is done, check balance of tree; rebalance if needed
		TTreeNode pb, pc;
		int b_balance, c_balance;
		// The loop climbs while the subtree below parent has lost a level. Unlike insert, a
		// rotation can shorten the subtree again, so the loop may continue upward.
		while (parent != null) {
			if (direction == _LEFT) {
				// node left side got smaller
				// previous balance of node was either _LEFT_LONGER or _EVEN
				// see if there's anything to do here
				if (parent._balance == _LEFT_LONGER) {
					// Now even, it was left longer before
					p = parent;
					parent._balance = _EVEN;
				} else {
					if (parent._balance == _EVEN) {
						// no change now that imbalanced
						parent._balance = _RIGHT_LONGER;
						break;
					}
					// was right longer before
					// re-balance parent
					pb = parent._rightChild;
					b_balance = pb._balance;
					if (b_balance != _LEFT_LONGER) {
						// single rotation

						pb._parent = parent._parent;
						p = pb._parent;

						if (p == null) {
							this._root = pb;
						} else if (p._leftChild == parent) {
							p._leftChild = pb;
						} else {
							p._rightChild = pb;
						}

						parent._rightChild = pb._leftChild;

						if (pb._leftChild != null) {
							pb._leftChild._parent = parent;
						}
						pb._leftChild = parent;
						parent._parent = pb;

						// When pb was even, the single rotation keeps the subtree's height, so the
						// change does not reach higher levels.
						if (b_balance == _EVEN) {
							pb._balance = _LEFT_LONGER;
							// fixed balance
							break;
						} else {
							parent._balance = _EVEN;
							pb._balance = _EVEN;
						}
						p = pb;
					} // end of left rotation
					else {
						// Double Rotation
						// right sibling node
						pc = pb._leftChild;
						pc._parent = parent._parent;
						p = pc._parent;

						if (p == null) {
							this._root = pc;
						} else if (p._leftChild == parent) {
							p._leftChild = pc;
						} else {
							p._rightChild = pc;
						}
						// A double rotation always lowers the subtree by one level, so the loop
						// continues from pc.
						c_balance = pc._balance;
						pb._leftChild = pc._rightChild;
						if (pc._rightChild != null) {
							pc._rightChild._parent = pb;
						}
						parent._rightChild = pc._leftChild;
						if (pc._leftChild != null) {
							pc._leftChild._parent = parent;
						}
						pc._rightChild = pb;
						pb._parent = pc;
						pc._leftChild = parent;
						parent._parent = pc;
						parent._balance = (c_balance == _RIGHT_LONGER) ? _LEFT_LONGER : _EVEN;
						pb._balance = (c_balance == _LEFT_LONGER) ? _RIGHT_LONGER : _EVEN;
						pc._balance = _EVEN;
						p = pc;
						// pc becomes new top
					} // end else double rotation
				} // end of else parent was RIGHT_LONGER
			} // end direction LEFT
			else { // direction == _RIGHT
				// decreased size of right side
				// previous balance of node was either _RIGHT_LONGER or _EVEN
				// see if there's anything to do here
				if (parent._balance == _RIGHT_LONGER) {
					p = parent;
					parent._balance = _EVEN;
				} else {
					if (parent._balance == _EVEN) {
						// no change now that imbalanced
						parent._balance = _LEFT_LONGER;
						break;
					} // end of no change for had even balance
					// was left longer before
					// re-balance parent
					pb = parent._leftChild;
					b_balance = pb._balance;
					if (b_balance != _RIGHT_LONGER) {
						// single rotation
						pb._parent = parent._parent;
						p = pb._parent;

						if (p == null) {
							this._root = pb;
						} else if (p._leftChild == parent) {
							p._leftChild = pb;
						} else {
							p._rightChild = pb;
						}

						parent._leftChild = pb._rightChild;

						if (pb._rightChild != null) {
							pb._rightChild._parent = parent;
						}
						pb._rightChild = parent;
						parent._parent = pb;

						if (b_balance == _EVEN) {
							pb._balance = _RIGHT_LONGER;
							// fixed balance
							break;
						} else {
							parent._balance = _EVEN;
							pb._balance = _EVEN;
						}
						p = pb;
					} // end of single rotation
					else {
						// Double Rotation
						// right sibling node
						pc = pb._rightChild;
						pc._parent = parent._parent;
						p = pc._parent;

						if (p == null) {
							this._root = pc;
						} else if (p._leftChild == parent) {
							p._leftChild = pc;
						} else {
							p._rightChild = pc;
						}

						pb._rightChild = pc._leftChild;
						if (pc._leftChild != null) {
							pc._leftChild._parent = pb;
						}
						parent._leftChild = pc._rightChild;
						if (pc._rightChild != null) {
							pc._rightChild._parent = parent;
						}
						pc._leftChild = pb;
						pb._parent = pc;
						pc._rightChild = parent;
						parent._parent = pc;
						c_balance = pc._balance;

						parent._balance = (c_balance == _LEFT_LONGER) ? _RIGHT_LONGER : _EVEN;
						pb._balance = (c_balance == _RIGHT_LONGER) ? _LEFT_LONGER : _EVEN;
						p = pc;
						pc._balance = _EVEN;
						// pc becomes new top
					} // end else double rotation
				} // end of else parent was LEFT_LONGER
			} // end else direction RIGHT
				// go up tree for next level of balancing
			if ((parent = p._parent) != null) {
				if (parent._leftChild == p) {
					direction = _LEFT;
				} else {
					direction = _RIGHT;
				} // end of if-else
			} // end of if TTree root
		} // end while too imbalanced. balancing down the tree ...
		}
		
		// Exactly one item was removed on every path, including the early exits from the block.
		this._itemCount--;

				// try verifying a problem
		if ( _root != null && _itemCount != _root.tNodeTotalCount() ) {
            throw new TSMMDBIndexException ("Consistency violation : ");
        }	
		
	}

	/**
	 * Searches the tree for the given key value and reports the node and
	 * position where it is, or where it would be inserted.
	 * 
	 * @param keyValue_
	 * @throws TupleSpaceException
	 */
	public SearchStruct tTreeSearch(Object keyValue_) throws TupleSpaceException {
		TTreeNode p = this._root; // top, children and parent
		TTreeNode mark_node = null; // delete
		int compareValue, left, index, mid;

		// Items occupy slots _MIN.._itemCount. When no bounding node is found, index stays 0.
		left = _MIN;
		index = _EVEN;

		if (p == null) {
			return new SearchStruct(0, null, null, false);
		}

		while (true) {
			// KeySpec.compare must return exactly _LESS_THAN, _EQUAL or _GREATER_THAN, because the
			// results are tested with ==. The descent ends at the deepest node reached.
			// mark_node is the last node on the path whose slot _MAX value is at or above the key.
			compareValue = _keySpec.compare(keyValue_, p._element[_MAX]);
			if (compareValue == KeySpec._GREATER_THAN) {
				if (p._rightChild != null) {
					p = p._rightChild;
				} else {
					break;
				}
			} else {
				mark_node = p;
				if (p._leftChild != null) {
					p = p._leftChild;
				} else {
					break;
				}
			}
		}

		SearchStruct retval;
		if (mark_node != null) {
			// index serves as the upper bound of the binary search
			index = mark_node._itemCount;

			// first scan
			if (this._unique) {
				// On a miss, index ends one below the insertion point. Example: items 10, 20, 30
				// and key 25 give index 2. Key 5 gives index 0.
				do {
					mid = (left + index) >> 1;
					compareValue = _keySpec.compare(keyValue_, mark_node.tNodeGetElement(mid));

					if (compareValue == KeySpec._LESS_THAN) {
						index = mid - 1;
					} else if (compareValue == KeySpec._GREATER_THAN) {
						left = mid + 1;
					} else {
						index = mid;
						break;
					}
				} while (left <= index);
			} // end of unique first scan search
			else { // duplicates allowed search
				// Equal keys narrow the upper bound, so this finds the leftmost match. Example:
				// items 10, 20, 20, 30 and key 20 end at index 2.
				do {
					mid = (left + index) >> 1;

					compareValue = _keySpec.compare(keyValue_, mark_node.tNodeGetElement(mid));

					if (compareValue == KeySpec._GREATER_THAN) {
						left = mid + 1;
					} else if (mid == left) {
						index = mid;

						if (compareValue == KeySpec._EQUAL) {
							break;
						} else {
							--index;
							break;
						}
					} else {
						index = mid;
					}
				} while (left <= index);
			}
			// found is true only if the last comparison was equal, so _mark is then the slot of a
			// matching item.
			retval = new SearchStruct(index, mark_node, p, compareValue == KeySpec._EQUAL);
		} else {
			retval = new SearchStruct(index, null, p, false);
		}

		// Slots run only up to _MAX, so a larger index cannot address an item.
		if (index > _MAX)
			throw new TSMMDBIndexException("Index is greater than _MAX, I think that's bad.");

		return retval;
	}

	/**
	 * Creates a new scan block for the specified search value.
	 * 
	 * @param searchValue_
	 * @return new scan block for the specified search value
	 * @throws TSMMDBException
	 */
	public ScanBlock openScanBlock(Object searchValue_) throws TSMMDBException, TupleSpaceException {
		return new ScanBlock(searchValue_, this);
	}

	/**
	 * Given a key tuple, finds out the key value from the tuple and returns a
	 * vector with all occurrences of that key, in an index that permits
	 * duplicates. The vector is empty if no occurrence found.
	 */
	public Vector getAllOccurrences(SuperTuple keyTuple) throws TupleSpaceException, TSMMDBException {
		Object keyVal = this._keySpec.getKeyValue(keyTuple);

		ScanBlock scanBlk = this.openScanBlock(keyVal);

		ResultTuple resultTuple = null;
		Vector result = new Vector();

		while ((resultTuple = scanBlk.getNextTuple()) != null) {
			// If no key matches, the result is an empty Vector and no exception is raised.
			result.addElement(resultTuple._tupleID);
		}

		return result;
	}

	/**
	 * Finds the tuple that matches the given key field values in the supplied key
	 * tuple, and returns it.
	 * 
	 * @param keyTuple
	 * @throws TSMMDBException
	 * @throws TupleSpaceException
	 */
	public MMTupleID tTreeFind(SuperTuple keyTuple) throws TSMMDBException, TupleSpaceException {
		MMTupleID retTupID;
		Object keyVal = this._keySpec.getKeyValue(keyTuple);
		SearchStruct searchStruct = this.tTreeSearch(keyVal);

		if (searchStruct == null) {
			throw new TSMMDBIndexException("tTreeSearch returned null SearchStruct");
		}
		if (searchStruct._found) {
			// A miss throws instead of returning null. With duplicates, this returns the first
			// match the search lands on.
			retTupID = searchStruct._markNode._element[searchStruct._mark];
		} else {
			throw new TSMMDBIndexException("Tuple not found in index");
		}
		return retTupID;
	}

	/**
	 * Finds the tuple tht matches the given key (index value) and returns it.
	 * 
	 * @param keyVal_
	 * @throws TSMMDBException
	 * @throws TupleSpaceException
	 */
	public MMTupleID tTreeFind(Object keyVal_) throws TSMMDBException, TupleSpaceException {
		MMTupleID retTupID;
		SearchStruct searchStruct = this.tTreeSearch(keyVal_);

		if (searchStruct == null) {
			throw new TSMMDBIndexException("tTreeSearch returned null SearchStruct");
		}
		if (searchStruct._found) {
			retTupID = searchStruct._markNode._element[searchStruct._mark];
		} else {
			throw new TSMMDBIndexException("Tuple not found in index");
		}
		return retTupID;
	}

	/**
	 * @return String representation of TTree
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TTreeRoot: itemCount=" + _itemCount + "; nodeCount=" + _nodeCount + "; vals=" + _vals + "; ");
		if (_root != null)
			sb.append(_root.toString());
		return sb.toString();
	}

	// package access
	// balance factors
	static final int _LEFT_LONGER = -1;
	static final int _EVEN = 0;
	static final int _RIGHT_LONGER = 1;

	// constants for key element array boundary marks
	static final int _MIN = 1;
	/**
	 * Slot numbers are 1-based, and _MAX equals the node capacity _MAX_ITEMS.
	 */
	static final int _MAX = 60;

	// node capacity bounds
	static final int _MAX_ITEMS = 60;
	static final int _MIN_ITEMS = 58;

	// node count tracking variables
	int _nodeCount = 0; // total # of Nodes in a tree
	int _itemCount = 0; // total # of items in a tree
	int _vals = 0; // running val of count of items in tree

	// The root of this T Tree
	TTreeNode _root;

	// scan/decision variables
	boolean _unique;

	// The definition of the keys that are indexed in this tree
	KeySpec _keySpec;

	// Consants to facilitate code readability
	static final int _LEFT = 77;
	/**
	 * These direction and order codes only need to be distinct from each other and from the
	 * balance factors.
	 */
	static final int _RIGHT = 88;
	static final int _DESCENDING_ORDER = 111;
	static final int _ASCENDING_ORDER = 222;

	// The num of free nodes
	int _freeNodeCount;

	// A pointer to the list of free nodes for this TTree.
	TTreeNode _freeList;

	// Max number of free nodes that we will save in the free list.
	static final int _MAX_FREE = 50;

	TSMMDB _tsMMDB;

	String _indexName;
}
