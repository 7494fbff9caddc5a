package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;

/**
 * One result of a scan over an index: where the tuple is stored and the tuple itself.
 */
public class ResultTuple {
	public MMTupleID _tupleID;
	public SuperTuple _tuple;

	/**
	 * Holds both values as given.
	 */
	public ResultTuple(MMTupleID tupleID_, SuperTuple tuple_) {
		_tupleID = tupleID_;
		_tuple = tuple_;
	}
}
