package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.TreeBitSet;

import java.lang.ref.Cleaner;

/**
 * One TreeBitSet handle per vertex: the vertex's out edges (or parents). The sets are freed
 * when the graph that holds them is collected.
 */
final class Edges {
	/**
	 * One cleaner thread serves all graphs.
	 */
	static final Cleaner cleaner = Cleaner.create();

	final IntegerArray sets = new IntegerArray();

	Edges() {
		// Release holds only the handle list; an action that referred to this Edges would keep it
		// reachable and never run.
		cleaner.register(this, new Release(sets));
	}

	int get(int i) {
		return sets.get(i);
	}

	void add(int set) {
		sets.add(set);
	}

	void put(int i, int set) {
		sets.put(i, set);
	}

	// holds the handles, not the Edges, so that the Edges can be collected
	static final class Release implements Runnable {
		final IntegerArray sets;

		Release(IntegerArray sets) {
			this.sets = sets;
		}

		/**
		 * Runs once, after the Edges is unreachable, and frees every handle.
		 */
		public void run() {
			for (int i = 0; i < sets.size(); i++) {
				TreeBitSet.free(sets.get(i));
			}
		}
	}
}
