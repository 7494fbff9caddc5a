package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This Objects manages and maintains the indexes.
 *
 */

public class IndexManager {
	
	/** The MMDB this manager belongs to. */
	private TSMMDB _mmdb;
	
	/** The Cache of indexes */
	private Hashtable _cache = new Hashtable(); 
	
	/**
	 * Creates an index manager to work with the specified Main 
	 * Memory Database (TSMMDB).
	 * 
	 * @param mmdb_ the Main Memory Database.
	 */
	public IndexManager (TSMMDB mmdb_) {
		_mmdb = mmdb_;
	}

	/**
	 * Looks at every field in the tuple and indexes them.
	 */
	public void indexTuple(Object obj_, int partition_, int offset_) throws TupleSpaceException {
		// Only named fields are indexed, each under its field name; the structure and timestamp
		// indexes always use field position 0.
		IndexTupleID id;
		id = null;
		SuperTuple tuple = (SuperTuple)obj_;
		
		for (int i=0; i<tuple.numberOfFields(); i++) {
			String name = tuple.getField(i).getName();
			if (name != null) {
				id = new IndexTupleID(partition_, offset_, i);
				Field f = tuple.getField(i);
				indexField(f.getName(), f.getType(), id);
			}
		}
		
		//index the structure
		try {
			TTreeRoot structIndex = (TTreeRoot) getIndex("Structure Index");
			if (structIndex != null) {
				id = new IndexTupleID(partition_, offset_, 0);
				structIndex.tTreeInsert(id);
			}

			//index timestamp
			TTreeRoot timeStampIndex = (TTreeRoot) getIndex("TimeStamp Index");
			if (timeStampIndex != null) {
				id = new IndexTupleID(partition_, offset_, 0);
				timeStampIndex.tTreeInsert(id);
			}
		}
		catch (TupleSpaceException e) {
			Debug.out(e);
		}		
	}

	/**
	 * Indexes the value associated with the field name.
	 * 
	 * @param fname_  the name of the field serves as the index name
	 * @param fclass  the class of the field
	 * @param id_  the index's tuple id
	 */
	private void indexField(String fname_, Class fclass, IndexTupleID id_) throws TupleSpaceException {
		// Creates the index on first use of a field name; a "NoIndex" marker in the cache is not a
		// TTreeRoot and is skipped.
		TTreeRoot index = null;
		Object indexObj = getIndex(fname_);
		if (indexObj == null) {
			index = createIndex(fname_, fclass);
			if (index != null) index.tTreeInsert(id_);
		}
		else if (indexObj instanceof TTreeRoot) {
			index = (TTreeRoot) indexObj;
			// A later field with a different type than the index key rejects the whole tuple's
			// remaining field indexing.
			if (!index.getKeySpec().isCompatible(fclass)) {
				String msg = new StringBuffer().append("IndexManager: Incompatible class ").append(fclass).
					append(" for index ").append(fname_).toString();
				Debug.out(0, msg);
				throw new TSMMDBIndexException(msg);
			}
			index.tTreeInsert(id_);
		}
	}
	
	
	/**
	 * Retrieve the index object from the cache.
	 */
	public Object getIndex(String fname_) {
		// Returns either a TTreeRoot or the "NoIndex" marker string, so callers must check the
		// type before casting.
		Object index = null;
		if (_cache != null && fname_ != null)
			return _cache.get(fname_);
		return null;
	}
	
	/**
	 * This user-callable method either finds or creates the index 
	 * for the key specified.
	 */
	protected TTreeRoot indexCreate(String keyName_, Class keyClass_, 
			ConfigTuple ct_, boolean rebuild) throws TupleSpaceException 
	{
		// A ConfigTuple with NoIndex stores a marker that blocks automatic creation for this name
		// later.
		boolean noIndex = false, isUnique=false;
		try {
			
			TTreeRoot index = null;
			if (ct_ != null) {
				noIndex = ct_.getOptionBoolean("NoIndex", false);
				Debug.out("indexCreate() NoIndex="+noIndex);
				if (noIndex) {
					_cache.put(keyName_, "NoIndex");
					return null;
				}
				isUnique = ct_.getOptionBoolean("Unique", false);
				Debug.out("indexCreate() Unique="+isUnique);
			}
			
			// rebuild the index from the stored tuples if...
			// 1) an existing index already holds items
			// 2) it is for the structure index
			// 3) or for the FIFO index
			boolean si = keyName_.equals("Structure Index");
			Debug.out("indexCreate() Structure Index="+si);
			boolean fifo = keyName_.equals("TimeStamp Index");
			Debug.out("indexCreate() TimeStamp Index="+fifo);

			Object indexObj = getIndex(keyName_);
			if (indexObj != null && indexObj instanceof TTreeRoot) {
				index = (TTreeRoot) indexObj;
			}

			// && binds tighter than ||: rebuild when an index holds items, or always for the
			// structure and timestamp indexes.
			if (index != null && index.getItemCount() != 0 || si || fifo) {
				
				if (!rebuild && !si && !fifo) {
					Debug.out(0, 
					"IndexManager.indexCreate: unable to build index: " + keyName_); 
					throw new TSMMDBIndexException("Create failed.  Rebuild not specified");
				}

				// The new tree replaces any cached one before the scan, so inserts during the
				// rebuild go into it.
				index = new TTreeRoot(keyClass_, keyName_, _mmdb, isUnique);
				_cache.put(keyName_, index);
				Debug.out("Rebuild index: " + index);
				// Tracks tuples not yet seen so the scan can stop at the first empty slot once all
				// are found.
				int count = _mmdb.getNumberOfTuples();

				for(int i = 0; i < _mmdb._partCount; i++) {
			        // Scans each partition by fixed slot offsets 0 to 4095.
			        for(int j = 0; j < 4096; j++) {
						MMTupleID mmtid = new MMTupleID(i, j);
						SuperTuple tuple = ((Partition) _mmdb._partTable[i]).fetchTuple(mmtid);

						if (tuple == null) {
							if (count == 0) {
								// Returns early only when every stored tuple was found; running
								// off the end of all partitions returns null instead.
								return index;
							}
						} 
						else {
							count--;
							IndexTupleID id = null;
							if (si || fifo) {
								id = new IndexTupleID(i, j, 0);
								index.tTreeInsert(id);
							}
							else {
								for (int k=0; k<tuple.numberOfFields(); k++) {
									if ( keyName_.equals(tuple.getField(k).getName()) ) {
										id = new IndexTupleID(i, j, k);
										// indexField finds the tree just cached, so entries land
										// in the rebuilt index and types are checked per field.
										indexField(keyName_, tuple.getField(k).getType(), id);
									}
								}
							}
						}
			    	}
				}
				return null;
			}
			else {
				index = new TTreeRoot(keyClass_, keyName_, _mmdb, isUnique);
				_cache.put(keyName_, index);
				Debug.out("Created new index: " + index);
				return index;
			}
			
		}
		catch (TupleSpaceException e) {
			// Errors are logged and swallowed, so callers see null for both failure and the
			// NoIndex case.
			Debug.out(e);
		}
		return null;
	}

	/**
	 * Creates an index with the specified key and class.
	 * @param keyName_  the name of the key/index
	 * @param keyClass_  the data type for the key
	 */
	 private TTreeRoot createIndex(String keyName_, Class keyClass_)
	 throws TupleSpaceException {
		boolean isUnique_ = false;
		TTreeRoot index = null;
		try {
			index = new TTreeRoot(keyClass_, keyName_, _mmdb, isUnique_);
			_cache.put(keyName_, index);
		}
		catch (TupleSpaceException tse) {
			Debug.out(0, tse.getMessage());
			if (Debug.ON) Debug.out(tse);
			// Caching the marker stops later tuples from retrying creation of this index on every
			// insert.
			_cache.put(keyName_, "NoIndex");	// FYI:  no index exists
			index = null;
		}
		
		return index;
	}

	/**
	 * Looks at every field in the tuple and checks it.
	 */
	boolean hasIndex(SuperTuple tuple_) {
		try {
			Object structIndex = getIndex("Structure Index");
			if (structIndex != null) return true; //structure index exists

			Object timeStampIndex = getIndex("TimeStamp Index");
			if (timeStampIndex != null) return true; //timestamp index exists

			for (int i=0; i<tuple_.numberOfFields(); i++) {
				String name = tuple_.getField(i).getName();
				if (name != null) {
					Object indexObj = getIndex(name);
					if (indexObj != null && indexObj instanceof TTreeRoot)
						return true;
				}
			}

		}
		catch (TupleSpaceException e) {
			Debug.out(e);
		}		
		return false;
	}
	
	
	/**
	 * Updates the index to reflect that the specified tuple has
	 * been deleted.  All named fields of the tuple are removed from
	 * their indexes.
	 * @param id_ the id of the deleted tuple
	 * @param tuple_ the deleted tuple
	 */
	public void deleteTuple(MMTupleID id_, SuperTuple tuple_)
	{
		if (Debug.ON) Debug.out("IndexManager.deleteTuple: " + id_ + ";" + tuple_);
		TTreeRoot index;
		try {
			for (int i=0; i<tuple_.numberOfFields(); i++) {
				String name = tuple_.getField(i).getName();
				if (name != null) {
					Object indexObj = getIndex(name);
					if (indexObj != null && indexObj instanceof TTreeRoot) {
						index = (TTreeRoot) indexObj;
						IndexTupleID indexID = new IndexTupleID(id_, i);
						if (Debug.ON) Debug.out("IndexDelete: " + name + ";" + indexID);
						// The delete key must match the insert key: same partition, offset and
						// field position.
						index.tTreeDelete(indexID);
					}
				}										
			}

			TTreeRoot structIndex = (TTreeRoot) getIndex("Structure Index");
			if (structIndex != null) {
				IndexTupleID indexID = new IndexTupleID(id_, 0);
				structIndex.tTreeDelete(indexID);
			}

			TTreeRoot timeStampIndex = (TTreeRoot) getIndex("TimeStamp Index");
			if (timeStampIndex != null) {
				IndexTupleID indexID = new IndexTupleID(id_, 0);
				timeStampIndex.tTreeDelete(indexID);
			}
		}
		catch (TupleSpaceException e) {
			if (Debug.ON) Debug.out(0, "IndexManager.deleteTuple() failed. " + e +
			"\ntuple=" + tuple_);
		}
	}

	/**
	 * Returns a tuple describing the status of an index in the cache.
	 * @param name  the name of the index in question
	 */
	public Tuple indexStatus(String name) 
	{
		Tuple result = null;
		String indexInfo = "No Index Found";
		try {
			Object indexObject = _cache.get(name);
			if (indexObject != null) {
				indexInfo = indexObject.toString();
				Debug.out("IndexStatus: " + name + ": " + indexInfo);
			}
			// Returns null if building the tuple fails; a missing index gives "No Index Found"
			// text.
			result = new Tuple(name, indexInfo);
		}
		catch (TupleSpaceException tse) {
			Debug.out (tse);
		}

		return result;
	}

	/**
	 * Destroys an index.
	 * @param name  the name of an index to destroy
	 */
	public void indexDestroy(String name) {
		// Removing also clears any NoIndex marker, so the next insert with this name creates a
		// fresh index.
		_cache.remove(name);
	}

	/**
	 * Provide status of all indexes
	 */
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		Enumeration e = _cache.keys();
        while ( e.hasMoreElements() ) {
			String name = (String) e.nextElement();
            Object index = _cache.get( name );
			sb.append("Index: " + name + " - ");
			sb.append(index.toString() + "\n");
        }
		return sb.toString();
	}
}
