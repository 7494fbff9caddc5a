package com.ibm.tspaces.server.tsmmdb;

import java.io.Serializable;

/**
 * Locates a tuple in the In-Memory Database: its partition and its slot in that partition.
 */
public class MMTupleID 
implements Serializable 
{
	public int _partitionNumber;
	public int _offset;

	/**
	 * The default constructor.
	 */
	public MMTupleID() {}

	public MMTupleID(int partitionNumber, int offset) {
		_partitionNumber = partitionNumber;
		_offset = offset;
	}

	public boolean equals(Object t_) {
		// Equal when both the partition and the offset are equal, which matches hashCode.
		return (t_ instanceof MMTupleID) && (_partitionNumber==((MMTupleID)t_)._partitionNumber) 
			&& (_offset==((MMTupleID)t_)._offset);
	}

	public int hashCode() {
		// For example, partition 2, offset 5 gives 2 * _MAX_RECORDS + 5. The value is distinct for
		// each slot while offsets stay below _MAX_RECORDS.
		return _partitionNumber * Partition._MAX_RECORDS + _offset;
	}

	public String toString() {
		return new StringBuffer().append("MMTupleID: ").append(_partitionNumber).append(":").append(_offset).toString();
	}
}
