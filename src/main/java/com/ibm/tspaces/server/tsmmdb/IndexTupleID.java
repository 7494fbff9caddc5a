package com.ibm.tspaces.server.tsmmdb;

import java.io.Serializable;

/**
 * Identifies one field of a stored tuple; the field index is the position within the tuple, 0 for
 * whole-tuple indexes.
 */
public class IndexTupleID 
extends MMTupleID 
implements Serializable 
{
	/**
	* In addition to the partition number and tuple offset that the
	* parent object (MMTuple ID) has, the IndexTupleID adds  field index property.
	*/
	protected int _fieldIndex;
	
	public IndexTupleID(int partition, int offset, int fieldIndex) {
		super(partition, offset);
		_fieldIndex = fieldIndex;
	}

	public IndexTupleID(MMTupleID tupleID, int fieldIndex) {
		super(tupleID._partitionNumber, tupleID._offset);
		_fieldIndex = fieldIndex;
	}

	/**
	 * The default constructor.
	 */
	public IndexTupleID() {}

	/**
	 * Against a plain MMTupleID only partition and offset are compared, so equality is not
	 * symmetric. No hashCode override is shown.
	 */
	public boolean equals(Object t_) {
		boolean result = false;
		if (t_ instanceof MMTupleID) {
			result = (_partitionNumber==((MMTupleID)t_)._partitionNumber) && (_offset==((MMTupleID)t_)._offset);
			if (result && t_ instanceof IndexTupleID)
			{
				result = _fieldIndex == ((IndexTupleID)t_)._fieldIndex;
			}
		}
		return result;
	}

	public String toString() {
		return new StringBuffer().append("IndexTupleID: ").append(_partitionNumber).append(":").append(_offset)
		.append(":").append(_fieldIndex).toString();
	}	

}
