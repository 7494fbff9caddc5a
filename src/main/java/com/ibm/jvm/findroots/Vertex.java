package com.ibm.jvm.findroots;

/**
 * A vertex of a graph, by its index in that graph.
 */
public class Vertex {
	/**
	 * Both graph kinds are kept as Base. The index is only meaningful in the graph it was made
	 * with.
	 */
	final Base graph;
	final int index;

	Vertex(ReachabilityGraph graph, int index) {
		this.graph = graph;
		this.index = index;
	}

	Vertex(NewGraph graph, int index) {
		this.graph = graph;
		this.index = index;
	}
}
