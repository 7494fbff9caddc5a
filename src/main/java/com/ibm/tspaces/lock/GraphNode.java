package com.ibm.tspaces.lock;

import java.util.Vector;

//===================================================================
// Class: GraphNode
// Description: Represents a transaction in the wait-for-graph.
//===================================================================
class GraphNode
{
	/**
	 * Wait-for-graph node. Each entry in _outGoingEdges is an Integer transaction ID this
	 * transaction waits on.
	 */
	int		 _transID;      // transaction taking part in deadlock cycle
	Vector	 _outGoingEdges = null; // vector of directed edges from this graph node
	
	// The lock request that was waiting when the most recent edge was added.
	LockRequest _waitingRequest = null;

	//------------------------------------
	// Constructor
	//------------------------------------
	GraphNode()
	{
		_outGoingEdges = new Vector();
	}
	
	GraphNode(int transID_)
	{
		_transID       = transID_;
		_outGoingEdges = new Vector();
	}

	// Add a directed edge to the node
	public synchronized void addEdge(int transID_, LockRequest lockRequest_)
	{
		_outGoingEdges.addElement(new Integer(transID_));
		_waitingRequest = lockRequest_;
	}
	  
	// Remove an edge from the node
	public synchronized void removeEdge(int transID_)
	{
		_outGoingEdges.removeElement(new Integer(transID_));
	}

	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer(100);
		sb.append("GraphNode: TransID=" + _transID + "; Request=" + _waitingRequest);
		sb.append("; OutgoingEdges=" + _outGoingEdges);
		return sb.toString();
	}
}
