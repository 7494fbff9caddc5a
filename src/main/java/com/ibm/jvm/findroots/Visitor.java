package com.ibm.jvm.findroots;

/**
 * Called back by a graph's depth first search (SimpleGraph.dfs): enterNode and exitNode once per
 * vertex, visitChild for each edge followed (firstVisit when it leads to a vertex not yet
 * entered), and visitChildAtExit for each edge of a vertex as it is left. continueSearch decides
 * whether the children of a vertex are searched; with sort the children are taken in order of
 * decreasing getCount.
 */
abstract class Visitor {
	void init() { }
	void enterNode(int n, int depth) { }
	/**
	 * Returning false leaves the children of n unsearched, while n itself is still entered and
	 * exited.
	 */
	boolean continueSearch(int n, int depth) { return true; }
	void visitChild(int parent, int child, boolean firstVisit, int depth) { }
	void visitChildAtExit(int parent, int child) { }
	void exitNode(int n) { }
	boolean ignoreDownEdges() { return false; }
	Object result() { return null; }

	boolean sort() { return false; }
	/**
	 * This is only consulted when sort returns true. The default of 0 ranks every child alike.
	 */
	int getCount(int n) { return 0; }
}
