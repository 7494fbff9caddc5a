package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 *
 * Represents a directed graph and does the work of finding the largest roots, ie the nodes that have the highest
 * reachablity, ie the number of nodes that can be reached from a given node summed with the size of those nodes.
 *
 */
public class BruteGraph {

	/**
	 * We have a graph represented in a relatively conventional manner, in terms of vertices and edges.
	 * Each vertex is represented as a single 32 bit integer.
	 * The index of each vertex in the array is its id the first vertex is 0, the next 1, etc.
	 */
	IntegerArray vertices = new IntegerArray();

	/**
	 * For each vertex the index in edges of its first outgoing edge, or END_MARKER if it has none.
	 * The top bit (IS_ROOT) marks a root vertex.
	 */
	IntegerArray edgeHead = new IntegerArray();

	/**
	 * Each edge is represented by two int values in this array. One for the index of the vertex that this edge
	 * points to and one for the next edge entry that emanates from this vertex.
	 */
	IntegerArray edges = new IntegerArray();

	/**
	 * For each vertex we record how big it is, i.e. the size of the object on the heap.
	 * If the graph isn't in forward order then this is null.
	 */
	IntegerArray sizes = new IntegerArray();

	/**
	 * For each vertex we record its reachablity, ie the sum of how much memory held by this vertex and its decendents.
	 */
	IntegerArray reachability;

	/**
	 * Marks an edge target id that is not in vertices once resolved, and a vertex with no
	 * component yet.
	 */
	static final int UNKNOWN = -1;

	/**
	 * The top bit of an edgeHead entry is a root flag sharing the word with the first edge index.
	 * Read the index through getEdgeHead, which strips the flag.
	 */
	static final int IS_ROOT = 0x80000000;

	/**
	 * Bit 30 is used to mark the last edge. ie. this edge does not link to another one.
	 */
	static final int END_MARKER = 0x40000000;

	/**
	 * resolved is set once the target ids in edges have been replaced by vertex indexes.
	 */
	boolean resolved, active;

	/**
	 * True when the vertices array is sorted by id.
	 */
	boolean sorted = true;

	/**
	 * A depth first search assigns discovery and finishing times to each of the vertices.
	 */
	int time;

	IntegerArray discoveryTime, finishingTime, lastTouchTime, components;

	IntegerArray dfsOrder;

	/**
	 * The number of edges that point to vertices that do not exist in the vertices array.
	 */
	int unresolved;

	IntegerArray rootSet;

	PrintClient printClient;

	BruteGraph kernelDAG;

	public static boolean verbose = false;

	static DateFormat df = DateFormat.getTimeInstance();

	boolean isNotBranch[];
	int counts[];

	final boolean optimize = false;

	int saved;
	int times;
	int notimes;

	int maxdepth = 10;
	int maxroots = 7;
	int prune = 100;
	boolean printall = false;

	boolean printed[];

	static boolean xml = false;

	public  boolean nofinal = false;

	static String version = "1.1";

	static boolean printedVersion = false;

	boolean sizematters = false;

	boolean simple = false;

	public boolean printstrings = false;

	int totalLength;

	int totalObjects;

	int visitorColour;

	/**
	 * For each vertex we record the color of the last search.
	 * Colors are represented by integers that increase with each search.
	 */
	int lastVisitorColour[];

	BruteGraph inverse;

	final void initVisit() {
		// Raising the colour makes every earlier mark stale without clearing the array. Zeroed
		// entries never match, since the first colour is 1.
		visitorColour++;
		if (lastVisitorColour == null || lastVisitorColour.length != size()) {
			lastVisitorColour = new int[size()];
		}
	}

	/**
	 * true if previously visited in the current color.
	 */
	final boolean visited(int vertex) {
		return lastVisitorColour[vertex] == visitorColour;
	}

	final void visit(int vertex) {
		lastVisitorColour[vertex] = visitorColour;
	}

	/**
	 *
	 * The Visitor class controls how a depth first search moves through the graph and what work is done as the graph is traversed.
	 * This is subclassed as required to implement the algorithms in the appropriate ways.
	 * Visitors can have results of their own, for exampke a count of something in a subtree, or a depth.
	 * These results are objects of a subclass of VisitorResult.
	 *
	 */
	class Visitor {

		void initialize()				{ initVisit(); }
		VisitorResult enterVertex(int offset)	{ return null; }
		VisitorResult leaveVertex(int offset,    VisitorResult result) { return result; }
		VisitorResult touchVertex(int offset)	{ return null; }
		VisitorResult compareVertex(int offset,  VisitorResult x, VisitorResult y) { return x; }
		void root(int offset, VisitorResult result) 	{ }
		void rootAfter(int offset, VisitorResult result){ }
		boolean continueSearch(int offset)				{ return true; }
		int result()									{ return 0; }
	}

	/**
	 * See Visitor.
	 */
	class VisitorResult {

	}

	static final String getTime() {
		Calendar cal = Calendar.getInstance();
		return df.format(cal.getTime());
	}


	public static final void log(String what) {
		if (!printedVersion) {
			// Set before the recursive call so the version line is logged only once.
			printedVersion = true;
			log("findroots version " + version);
		}
		if (xml) {
			System.out.println("<log time='" + getTime() + "'>" + what + "</log>");
		} else {
			System.out.println(getTime() +": " + what);
		}
	}

	final boolean isRoot(int index) {
		return (edgeHead.get(index) & IS_ROOT) != 0;
	}

	final void setRoot(int index, boolean state) {
		if (state) edgeHead.put(index, edgeHead.get(index) | IS_ROOT);
		else edgeHead.put(index, edgeHead.get(index) & ~IS_ROOT);
	}

	public boolean active() {
		return active;
	}

	public void activate() {
		active = true;
	}

	/**
	 * @return The size of the graph
	 */
	final int size() {
		return vertices.size();
	}

	/**
	 * Take a vertex (ie its id) and return its index. Must be sorted
	 */
	final int idToIndex(int id) {
		Assert(sorted);
		return vertices.indexOf(id);
	}

	public final void addVertex(int id, int []targets) {
		addVertex(id, targets, 0);
	}

	/**
	 * Add a vertex with its outgoing edges in one call.
	 * @param id The vertex to be added to the graph.
	 * @param targets The vertices that the new vertex points to. Zero entries are ignored.
	 * @param size The size of the memory object represented by this vertex.
	 */
	public final void addVertex(int id, int []targets, int size) {
		if (!sizematters) size = 0;
		resolved = false;
		sorted = false;
		vertices.add(id);
		this.sizes.add(size);
		totalObjects++;
		totalLength += size;
		/* The last non-zero target ends the edge list. */
		int last = -1;
		if (targets != null) {
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != 0) last = i;
			}
		}
		if (last < 0) {
			edgeHead.add(END_MARKER);
		} else {
			edgeHead.add(edges.size());
			for (int i = 0; i < targets.length; i++) {
				int target = targets[i];
				if (target != 0) {
					edges.add(target);
					if (i == last) {
						edges.add(END_MARKER);
					} else {
						// Edges from one call sit side by side. After the target is added, size()
						// is the slot of this next link, and +1 is where the next pair starts: a
						// pair at 10 links to 12.
						edges.add(edges.size() + 1);
					}
				}
			}
		}
	}

	/**
	 * Add a vertex with no edges.
	 */
	public final void addVertex(int id) {
		addVertex(id, 0);
	}

	/**
	 * Add a vertex. The outgoing edges will then be added later via addEdge() calls.
	 * @param id The vertex.
	 * @param size The size of the memory object.
	 */
	public final void addVertex(int id, int size) {
		if (!sizematters) size = 0;
		resolved = false;
		sorted = false;
		vertices.add(id);
		this.sizes.add(size);
		edgeHead.add(END_MARKER);
		totalObjects++;
		totalLength += size;
	}

	public void sort() {
		if (sorted) return;
		vertices.sort(
			new SortListener() {
				// Keeps the parallel per-vertex arrays in step with vertices. Edge targets are
				// left alone because they are still ids before resolve.
				public final void swap(int a, int b) {
					edgeHead.swap(a, b);
					sizes.swap(a, b);
					if (reachability != null) reachability.swap(a, b);

				}
			}
		);
		sorted = true;
	}

	/**
	 * Add an edge by its id.
	 */
	public final void addEdge(int id1, int id2) {
		/*
		 * This is called frequently for the from address and the to address
		 * Quickly as we deturmine if they already exist.
		 */
		int index1 = idToIndex(id1);
		if (index1 == -1) {
			addVertex(id1);
			sort();
			index1 = idToIndex(id1);
		}
		// A self edge still makes sure the vertex exists, but adds no edge.
		if (id1  == id2) return;

		int index2 = idToIndex(id2);
		if (index2 == -1) {
			addVertex(id2);
			sort();
			// Adding and sorting may have moved id1, so its index is looked up again. The target
			// is passed as an id, so index2 is not needed.
			index1 = idToIndex(id1);
		}
		addEdgeByIndex(index1, id2, true);
	}

	/**
	 * Add an edge by the index of its source vertex.
	 * @param index This is the index of the source vertex of the edge.
	 * @param id2 This is the target vertex of the edge by id.
	 * @param test If true then we first search the existing edges and do nothing if the edge is already there.
	 */
	public final void addEdgeByIndex(int index, int id2, boolean test) {
		Assert(!resolved);
		int edge_head = getEdgeHead(index);
		if (test) {
			// Targets are compared as ids, which holds only before resolve turns them into
			// indexes.
			for (int i = edge_head; i != END_MARKER; i = edges.get(i + 1)) {
				if (edges.get(i) == id2) {
					return;
				}
			}
		}
		/*
		 * Add the new edge.
		 */
		int isRootBit = edgeHead.get(index) & IS_ROOT;
		// The new edge is pushed on the front of the list, with its next link the old head, and
		// the root bit is kept.
		edgeHead.put(index, isRootBit | edges.size());
		edges.add(id2);
		edges.add(edge_head);
	}

	/**
	 * Return the reachability of a vertex by the id of the vertex.
	 */
	public final int reachability(int id) {
		int index = idToIndex(id);
		int r = reachability.get(index);
		// -1 means not yet computed. The cache is reset in calculateReachability after each root
		// is printed.
		if (r != -1) return r;

		/*
		 * Dont count the objects that we have already printed.
		 */
		if (printed != null && printed[index]) {
			reachability.put(index, 0);
			return 0;
		}
		if (components == null) {
			reachVisitor.initialize();
			visit(reachVisitor, index);
			r = reachVisitor.result();
		} else {
			int component = components.get(index);
			// The kernel vertex id is the component number, so the component is passed where an id
			// is expected.
			r = kernelDAG.reachability(component);
		}

		reachability.put(index, r);

		return r;
	}

	void markPrinted(int index) {
		printed[index] = true;
		if (simple) return;
		// The component is marked too, so kernel reachability stops counting through it.
		int component = components.get(index);
		int index1 = kernelDAG.idToIndex(component);
		kernelDAG.printed[index1] = true;
	}

	/**
	 * Count the vertices that can be reached from a given vertex.
	 */
	public int bruteReachability(int id) {
		final int index = idToIndex(id);
		Visitor visitor = 		 new Visitor() {

			int reach = -1;

			VisitorResult enterVertex(int v) {
				// Starts at -1 so the starting vertex is not counted.
				reach++;
				return null;
			}

			int result() {
				return reach;
			}

		};
		visitor.initialize();
		visit(visitor, index);
		return visitor.result();
	}

	/**
	 * A depth first search that records the discovery and finishing times of each vertex.
	 */
	void depthFirstSearch() {
		log("doing depth first search");
		// Without an order given, vertices are searched in index order.
		if (dfsOrder == null) {
			dfsOrder = new IntegerArray(size(), 0);
			for (int i = 0; i < size(); i++) {
				dfsOrder.put(i, i);
			}
		}
		dfs(
			new Visitor() {

				final void initialize() {
					discoveryTime = new IntegerArray(size(), 0);
					finishingTime = new IntegerArray(size(), 0);
					time = 0;
					initVisit();
				}

				final VisitorResult enterVertex(int index) {
					discoveryTime.put(index, ++time);
					return null;
				}

				final VisitorResult leaveVertex(int index, VisitorResult result) {
					finishingTime.put(index, ++time);
					return result;
				}

				final VisitorResult touchVertex(int index){
					return null;
				}
			}
		);
		log("finished depth first search");
	}

	/**
	 * This is a general depth first search which is use in several of the algorithms in this package.
	 * This controls how the graph is traversed and what methods on vistor are called as the search progresses.
	 * The order in which the roots are visited is defined by the order of the index values in the dfsOrder array.
	 */
	public void dfs(Visitor visitor) {
		resolve();
		visitor.initialize();
		for (int j = 0; j < dfsOrder.size(); j++) {
			int i = dfsOrder.get(j);
			if (visited(i)) continue;
			// Each unvisited vertex in dfsOrder starts a new search tree. Vertices reached from an
			// earlier tree are skipped.
			visitor.root(i, null);
			visitor.rootAfter(i, visit(visitor, i));
		}
	}

	/**
	 * Class used by findBranches.
	 *
	 */
	class FindBranchResult extends VisitorResult{
		int before;
		int after;
		int count;

	}

	private final void findBranches() {

		log("enter findBranches");
		/*
		 * Do a depth first search while keeping track of discovery and finishing times.
		 * A back link will have one or both it's discovery and finishing times outside the
		 * range of the vertexes that we have discovered within.
		 * If so then the vertex at that before or after time must be a branch of the tree.
		 */


		depthFirstSearch();

		this.isNotBranch = new boolean[size()];

		counts = new int[size()];

		dfs(
			new Visitor() {

				final VisitorResult enterVertex(int index) {
					FindBranchResult result   = new FindBranchResult();
					result.before = discoveryTime.get(index);
					result.after	  = finishingTime.get(index);
					return result;
				}

				final VisitorResult leaveVertex(int index, VisitorResult result) {
					FindBranchResult x = (FindBranchResult)result;
					if (lastTouchTime.get(index) > x.after) {
						x.after = lastTouchTime.get(index);
					}
					return x;
				}

				final VisitorResult touchVertex(int index)	{
					FindBranchResult result = new FindBranchResult();
					result.before = discoveryTime.get(index);
					if (lastTouchTime.get(index) > finishingTime.get(index)) {
						result.after = lastTouchTime.get(index);
					} else {
						result.after = finishingTime.get(index);
					}
					return result;
				}

				final VisitorResult compareVertex(int index,  VisitorResult result1, VisitorResult result2) {
					FindBranchResult one = (FindBranchResult)result1;
					FindBranchResult two = (FindBranchResult)result2;
					if (two.before < one.before) {
						one.before = two.before;
						isNotBranch[index] = true;
					}
					if (two.after > one.after) {
						one.after = two.after;
						isNotBranch[index] = true;
					}
					return one;
				}

			}
		);
		dfs(
			new Visitor() {

				final VisitorResult enterVertex(int index) {
					FindBranchResult result = new FindBranchResult();
					result.count = sizes.get(index);
					return result;
				}

				final VisitorResult compareVertex(int index,  VisitorResult result1, VisitorResult result2) {
					FindBranchResult one = (FindBranchResult)result1;
					FindBranchResult two = (FindBranchResult)result2;
					if (two != null) one.count += two.count;
					return one;
				}

				final VisitorResult leaveVertex(int index, VisitorResult result) {
					FindBranchResult x = (FindBranchResult)result;
					if (!isNotBranch[index]) {
						counts[index] = x.count;
					}
					return x;
				}


			}
		);
		log("leave findBranches");
	}


	/**
	 * Get the edge associated with a vertex.
	 */
	final int getEdgeHead(int index) {
		int edge_head = edgeHead.get(index);
		// The end marker is tested before masking, so a root with no edges is not taken as an edge
		// index.
		if ((edge_head & END_MARKER) != 0) return END_MARKER;
		return edge_head & ~IS_ROOT;
	}

	/**
	 * Visit a vertex and, recursively, the unvisited vertices reachable from it.
	 **/
	private final VisitorResult visit(Visitor visitor, int index) {
		Assert(resolved);
		// The vertex is marked before its edges are followed, so a cycle back to it reaches
		// touchVertex instead of recursing. Recursion depth grows with the longest chain of
		// unvisited vertices.
		visit(index);
		VisitorResult result = visitor.enterVertex(index);
		if (visitor.continueSearch(index)) {
			for (int i = getEdgeHead(index); i != END_MARKER; i = edges.get(i + 1)) {
				int to_id = edges.get(i);
				if (to_id == UNKNOWN) {
					continue;
				}
				VisitorResult childResult = null;
				if (!visited(to_id)) {
					childResult = visit(visitor, to_id);
				} else {
					childResult = visitor.touchVertex(to_id);
				}
				// childResult is null when the visitor returns nothing for a child, so
				// compareVertex must accept null.
				result = visitor.compareVertex(index, result, childResult);
			}
		}
		return visitor.leaveVertex(index, result);
	}

	/**
	 * Reverse the edges in the graph. Returns a new graph and leaves this one unchanged.
	 * @return An inverse graph
	 */
	private BruteGraph inverse() {
		log("enter inverse");
		resolve();
		BruteGraph gt = new BruteGraph();

		// The sorted vertex array is shared. A new graph starts with sorted true, so gt.resolve()
		// does not sort, and would otherwise swap the null sizes.
		gt.vertices = vertices;
		gt.sizes =  null; /* dont do it multiple times! */
		/*
		 * Create edgeHead array with every vertex having no edges yet.
		 */
		gt.edgeHead = new IntegerArray(size(), END_MARKER);
		for (int i = 0; i < size(); i++) {
			int id_from = this.vertices.get(i);
			for (int j = getEdgeHead(i); j != END_MARKER; j = edges.get(j + 1)) {
				int to_id = edges.get(j);
				if (to_id == -1) continue;
				// The source index of the inverse edge is this edge's target, and the target is
				// stored as an id until gt.resolve().
				gt.addEdgeByIndex(to_id, id_from, false);
			}
		}
		/* Here we just want to do a simple search in index order, so set it to 0,1,2,...
		 */
		gt.dfsOrder = new IntegerArray(size(), 0);
		for (int i = 0; i < size(); i++) {
			gt.dfsOrder.put(i, i);
		}
		gt.resolve();
		log("exit inverse");
		return gt;
	}

	/**
	 * Calculate the kernel DAG, ie the one with each strongly connected sub graph reduced to a single vertex.
	 */
	public void stronglyConnectedComponents() {
		log("enter stronglyConnectedComponents");
		resolve();
		inverse = inverse();
		inverse.depthFirstSearch();
		// Kosaraju's method run the other way round: a search of the inverse gives finishing
		// times, and searching this graph in decreasing finishing order makes each search tree
		// exactly one strongly connected component.
		inverse.finishingTime.reverseSort(inverse.dfsOrder);
		/* We only need the order at the end to compute the reachabilty. */
		this.dfsOrder = inverse.dfsOrder;
		/*
		 * Now don't need the timings any more, so release them.
		 */
		discoveryTime = lastTouchTime = finishingTime = null;

		inverse.finishingTime = inverse.lastTouchTime = inverse.discoveryTime = null;

		log("finished calculating inverse order");
		inverse = null;


		/* Do another depth first search on this graph, giving each vertex its component id. We assign a new component
		 * id at each root.
		 */
		/*
		 * The kernel DAG is where each strongly connected component is replaced by a single vertex.
		 */
		kernelDAG = new BruteGraph();
		components = new IntegerArray(size(), UNKNOWN);
		dfs(
			new Visitor() {

				final VisitorResult enterVertex(int index) {
					// root() runs before the search enters the tree, so the newest kernel vertex
					// is this tree's component. Kernel ids are 0, 1, 2... in creation order, so
					// each id equals its index.
					int component = kernelDAG.size() - 1;
					components.put(index, component);
					// The kernel graph has sizematters off, so its addVertex stored 0 and the
					// totals are built here. For example, a component of three objects of sizes
					// 16, 24 and 8 gets 16+24+8+3 = 51.
					kernelDAG.sizes.put(component, kernelDAG.sizes.get(component) + sizes.get(index) + 1); /* extra 1 for the vertex itself */
					return null;
				}

				final void root(int index, VisitorResult result) {
					int vertex = kernelDAG.size();
					kernelDAG.addVertex(vertex);
					// Every component starts as a kernel root. The flag is cleared once an edge
					// from another component reaches it.
					kernelDAG.setRoot(vertex, true);
				}
			}
		);
		log("finished creating kernel DAG vertices");
		// The ids are already ascending, so this only sets the sorted flag that idToIndex
		// requires.
		kernelDAG.sort();
		/*
		 * Each kernel DAG vertex is named after its component number.
		 * We now find each edge and look to see the components for the vertices are the same.
		 * If not then we add that link to the kernel DAG.
		 */
		log("add edges to kernel DAG");
		for (int index_from = 0; index_from < size(); index_from++) {
			for (int j = getEdgeHead(index_from); j != END_MARKER; j = edges.get(j + 1)) {
				int id_to = edges.get(j);
				if (id_to == UNKNOWN) continue;
				int component_from = components.get(index_from);
				int component_to   = components.get(id_to);
				if (component_from == component_to) continue;
				Assert(component_from >= 0 && component_to >= 0);
				// addEdge ignores a repeat, so many edges between the same two components give one
				// kernel edge.
				kernelDAG.addEdge(component_from, component_to);
				int index_to  = kernelDAG.idToIndex(component_to);
				kernelDAG.setRoot(index_to, false);

			}
		}
		log("finished adding edges to kernel DAG");
		kernelDAG.resolve();
		// Only components with no incoming kernel edge start searches.
		kernelDAG.dfsOrder = new IntegerArray();
		for (int i = 0; i < kernelDAG.size(); i++) {
			if (kernelDAG.isRoot(i)) {
				kernelDAG.dfsOrder.add(i);
			}
		}

		// Every kernel edge target is a component that exists.
		Assert(kernelDAG.unresolved == 0);

		log("exit stronglyConnectedComponents our size = " + size() + " kernel size = " + kernelDAG.size( ));
	}

	/*
	 * The roots are one vertex from each strongly connected component that is a root of the kernel DAG.
	 */
	int [] findRoots() {
		if (rootSet == null) {
			log("enter findRoots");
			stronglyConnectedComponents();
			rootSet = new IntegerArray();
			boolean[] component_seen = new boolean[kernelDAG.size()];
			for (int i = 0; i < size(); i++) {
				int component = components.get(i);
				int index = kernelDAG.idToIndex(component);
				// Takes the first vertex, in index order, of each root component. Indexing
				// component_seen by component works because kernel ids equal indexes.
				if (kernelDAG.isRoot(index) && !component_seen[component]) {
					rootSet.add(vertices.get(i));
					component_seen[component] = true;
				}
			}
			log("exit findRoots, number of roots = " + rootSet.size());
		}
		return rootSet.toArray();
	}

	void resolve() {
		if (resolved) return;
		log("enter resolve");
		// Set first, so that idToIndex and sort below do not come back here. Each target is
		// replaced only once, because ids become indexes.
		resolved = true;
		sort();

		/*
		 * We now replace each vertex id with its index in the vertex array.
		 * Targets that are not in the vertex array are marked UNKNOWN.
		 */
		for (int i = 0; i < edges.size(); i += 2) {
			int id = edges.get(i);
			int index = idToIndex(id);
			if (index == -1) {
				unresolved++;
				edges.put(i, UNKNOWN);
			} else {
				edges.put(i, index);
			}
		}
		log("exit resolve");
	}

	static BruteGraph random(int seed, int vertexes, int edges) {
		Random r = new Random(seed);
		BruteGraph graph = new BruteGraph();
		for (int i = 1; i <= vertexes; i++) {
			graph.addVertex(i);
		}
		/* Needed for doing add edge using indexes */
		graph.vertices.sort();
		for (int i = 0; i < edges; ) {
			int v1 = r.nextInt(vertexes);
			int v2 = r.nextInt(vertexes) + 1;
			// v1 is an index and v2 an id, with ids running from 1, so index v2-1 is v2. This
			// rejects self edges.
			if (v1 != v2 - 1) {
				graph.addEdgeByIndex(v1, v2, true);
				i++;
			}
		}
		return graph;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			int j = getEdgeHead(i);
			int id = vertices.get(i);
			for (; j != END_MARKER; j = edges.get(j + 1)) {
				int to = edges.get(j);
				// Before resolve, targets are ids. After it they are indexes, mapped back to ids
				// for printing.
				if (resolved) to = vertices.get(to);
				sb.append(id + " --> " + to + "\n");
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		log("create random graph");
		int size = Integer.parseInt(args[0]);
		int seed = Integer.parseInt(args[1]);
		int edgeRatio = Integer.parseInt(args[2]);
		// edgeRatio must not be 1, or this divides by zero. For example, size 100 and edgeRatio 3
		// give 150 edges.
		BruteGraph g = random(seed, size, size * edgeRatio / (edgeRatio - 1));
		log("finished creating random graph");
		g.prune = 0;
		g.print(null);
		System.out.println(g);
	}

	void check() {
		int []roots = findRoots();
		for (int i = 0; i < roots.length; i++) {
			int r1 = reachability(roots[i]);
			// The second call returns the value cached by the first.
			int r2 = reachability(roots[i]);

			if (r1 != r2) {
				System.out.println("at id = " + roots[i] + " r1 = " + r1 + " r2 = " + r2);
				System.out.print(this);
				System.out.println("kernel dag:\n" + kernelDAG);
				reachability(roots[i]);
				System.out.println("non opt:");
				reachability(roots[i]);
				System.exit(1);
			}
		}
		System.out.println("ok");
	}

	static String hex(int in) {
		return Integer.toHexString(in);
	}

	static void Assert(boolean exp) {
        if (exp) return;
        throw new Error("assert failed!");
    }


	public static String [] options() {
		return new String [] {
				"-depth=<int>",
				"-roots=<int>|all",
				"-prune=<int>",
				"-printall",
				"-xml",
				"-nofinal",
				"-version",
				"-sizematters",
				"-verbose",
				"-simple",
				"-printstrings",
				"-help",
			};
	}

	public static String [] optionDescriptions() {
		return new String [] {
				"\tDepth of the tree for each root (default 10)",
				"The number of roots to print (default 7)",
				"\tPrune nodes with fewer children (default 100)",
				"\tPrint objects even if they have been done once",
				"\t\tPrint output in XML",
				"\tExclude java/lang/ref/Finalizer",
				"\tPrint version",
				"\tUse object sizes as basis for tree order",
				"\tPrint extra debugging info",
				"\t\tUse simple non-exact algorithm that is much quicker",
				"\tPrint the first 40 chars of arrays of char (SVC dumps only)",
				"\t\tPrint extended help info in html format",
			};
	}

	public boolean parseOption(String s) {
		if (s.equals("-version")) {
			System.out.println("Version " + version);
			System.exit(0);
		} else if (s.equals("-help")) {
			// The class is looked up once and kept in bruteGraphClass.
			Class c = bruteGraphClass == null ? (bruteGraphClass = classForName("com.ibm.jvm.findroots.BruteGraph")) : bruteGraphClass;
			InputStream xc = c.getResourceAsStream("help.html");
			try {
				int ch;
				while ((ch = xc.read()) != -1) {
					System.out.print((char)ch);
				}
			} catch (Exception ex) {
				System.err.println("Problem reading help.html");
			}
			System.exit(0);
		} else if ("-printstrings".equals(s)) {
			printstrings = true;
		} else if ("-simple".equals(s)) {
			simple = true;
		} else if ("-verbose".equals(s)) {
			verbose = true;
		} else if ("-sizematters".equals(s)) {
			sizematters = true;
		} else if ("-nofinal".equals(s)) {
			nofinal = true;
		} else if ("-xml".equals(s)) {
			xml = true;
		} else if ("-printall".equals(s)) {
			printall = true;
		} else {
			int index = s.indexOf('=');
			if (index < 0) return false;
			String key = s.substring(0, index);
			String value = s.substring(index + 1);
			if ("-depth".equals(key)) {
				maxdepth = Integer.parseInt(value, 10);
			} else if ("-roots".equals(key)) {
				if (value.equals("all")) {
					maxroots = -1;
				} else {
					maxroots = Integer.parseInt(value, 10);
				}
			} else if ("-prune".equals(key)) {
				prune = Integer.parseInt(value, 10);
			} else {
				return false;
			}
		}

		// Any option that is recognised activates the graph. Unknown options return false, and a
		// bad number throws NumberFormatException.
		active = true;

		return true;
	}

	/**
	 * Print the first few levels of the tree below a vertex.
	 */
	public void printTopOfTree(final int addr) {
		idToIndex(addr);
		dfsOrder = new IntegerArray();
		dfsOrder.add(idToIndex(addr));
		dfs(
				new Visitor() {

					int depth = 0;

					final VisitorResult enterVertex(int index) {
						depth++;
						for (int i = 0; i < depth - 1; i++) {
							System.out.print("    ");
						}
						int vertex = vertices.get(index);
						String name = printClient == null ? "" : printClient.getName(vertex);
						System.out.println("0x" + hex(vertex) + " " + name);
						return null;
					}
					final VisitorResult leaveVertex(int index, VisitorResult result) {
						depth--;
						return null;
					}

					boolean continueSearch(int index) {
						return depth < 7;
					}
				}
		);
	}

	void calculateReachability() {
		log("calculate reachability");
		// Printing marks more vertices each round, so every cached reachability is cleared before
		// the roots are re-ranked.
		reachability.putAll(-1);
		kernelDAG.reachability.putAll(-1);
		IntegerArray r = new IntegerArray();
		int n = -1;
		for (int i = 0; i < rootSet.size(); i++) {
			int vertex = rootSet.get(i);
			int index = idToIndex(vertex);
			int z = 0;
			int reach = reachability(vertex);
			if (reach > n) n = reach;
			r.add(reach);
		}
		// Orders rootSet by reach, largest first, so rootSet.get(0) is the biggest remaining root.
		r.reverseSort(rootSet);
		log("finished calculate reachability\n");
	}

	/**
	 * Count (or sum the sizes of) the unvisited vertices reachable from a vertex and record it in widths.
	 */
	final int width(int index) {
		int w = sizematters ? sizes.get(index) : 1;
		visit(index);
		for (int i = getEdgeHead(index); i != END_MARKER; i = edges.get(i + 1)) {
			int to_id = edges.get(i);
			if (to_id == -1) continue;
			// Visited vertices are not counted again, so each vertex adds to just one width.
			if (!visited(to_id)) w += width(to_id);
		}
		widths.put(index, w);
		return w;
	}

	void info() {
		if (sizematters) {
			log("Now we print the largest roots with the biggest one first up to a maximum of "
				+ maxroots + " roots. The number to the left is the total space occupied by all the objects that are reachable from that object. "
				+ "Child objects are indented.");
		} else {
			log("Now we print the largest roots with the biggest one first up to a maximum of "
				+ maxroots + " roots. The number to the left is the count of all the objects that are reachable from that object. "
				+ "Child objects are indented.");
		}
	}

	IntegerArray widths;

	/**
	 * Print the largest trees without computing the strongly connected components.
	 */
	void simplePrint() {
		resolve();
		// One colour for every width() call, so a vertex is counted only for the first vertex, in
		// index order, that reaches it.
		initVisit();
		widths = new IntegerArray(this.size(), 0);

		IntegerArray b = new IntegerArray(size(), 0);
		IntegerArray r = new IntegerArray();
		for (int i = 0; i < size(); i++) {
			r.add(vertices.get(i));
			if (!visited(i)) width(i);
			b.put(i, this.widths.get(i));
		}
		// Sorts the ids in r by width, largest first, so the first width below prune ends the
		// list.
		b.reverseSort(r);
		if (maxroots == -1) {
			maxroots = size();
		}

		info();
		int running_total = 0;
		// i counts candidates, and j counts roots actually printed.
		for (int i = 0, j = 0; i < size() && j < maxroots; i++) {
			int addr = r.get(i);
			int index = idToIndex(addr);
			if (printed[index]) continue;
			int width = widths.get(index);
			if (width < prune) {
				System.out.println("\nRemaining roots pruned because they are smaller than " + prune);
				return;
			}
			running_total += width;

			if (xml) {
				System.out.println("<root index='" + i + "' running_total = '" + running_total + "'>");
			} else {
				System.out.println("\n*** root " + i + " (running total " + running_total + ") ***\n");
			}
			printVertex(r.get(i));
			if (xml) {
				System.out.println("</root>");
			}
			j++;
		}
	}

	public  void print(PrintClient pc) {
		this.printClient  = pc;
		this.printed = new boolean[size()];
		if (simple) {
			simplePrint();
			return;
		}

		findRoots();
		kernelDAG.printed = new boolean[kernelDAG.size()];

		if (maxroots == -1) {
			maxroots = rootSet.size();
		}

		info();

		int running_total = 0;
		reachability = new IntegerArray(size(), -1);
		kernelDAG.reachability = new IntegerArray(kernelDAG.size(), -1);
		// Each pass recomputes and prints the currently largest root. With maxroots -1 every root
		// is printed once.
		for (int i = 0; i < maxroots; i++) {
			calculateReachability();
			int rt = reachability(rootSet.get(0));
			running_total += rt;
			if (xml) {
				System.out.println("<root index='" + i + "' running_total = '" + running_total + "'>");
			} else {
				System.out.println("\n*** root " + i + " (running total " + running_total + ") ***\n");
			}
			printVertex(rootSet.get(0));
			if (xml) {
				System.out.println("</root>");
			}
		}
		log("total size " + totalLength + " total objects " + totalObjects);
	}

	public void printVertex(final int addr) {
		idToIndex(addr);
		// Replaces the graph's dfsOrder so the search starts only at this vertex.
		dfsOrder = new IntegerArray();
		dfsOrder.add(idToIndex(addr));
		dfs(
			new Visitor() {

				int depth = 0;

				final VisitorResult enterVertex(int index) {
					++depth;
					PrintVisitorResult result = new PrintVisitorResult();
					/*
					 * Don't print if its been printed already */

					if (printed[index] && !printall) {
						return result;
					}
					/*
					 * If too deep then dont print.
					 */
					if (depth >= maxdepth) {
						return result;
					}
					/*
					 * Don't print if its too small.
					 */
					int reachability = simple ? BruteGraph.this.widths.get(index) : BruteGraph.this.reachability(vertices.get(index));
					if (reachability < prune) {
						return result;
					}
					if (!xml) {
						for (int i = 0; i < depth - 1; i++) {
							System.out.print("    ");
						}
					}
					int vertex = vertices.get(index);
					String name = printClient == null ? "" : printClient.getName(vertex);
					if (xml) {
						System.out.println("<node count='" + reachability + "' id='0x" + hex(vertex) + "'>" + name);
					} else {
						System.out.println(reachability + " 0x" + hex(vertex) + " " + name);
					}
					result.printed = true;
					return result;
				}

				final VisitorResult leaveVertex(int index, VisitorResult result) {
					PrintVisitorResult r = (PrintVisitorResult)result;
					--depth;
					// Every vertex the search enters is marked, even one skipped for depth or
					// size, and so is left out of later counts.
					markPrinted(index);
					if (r.printed && xml) {
						System.out.println("</node>");
					}
					return r;
				}

				boolean continueSearch(int index) {
					// Stops descending below a printed vertex unless -printall is given.
					return printall || !printed[index];
				}
			}
		);
	}

	class ReachVisitor extends Visitor {

		int reach;

		void initialize() {
			// Starting at -1 removes the starting vertex's own +1. A lone kernel vertex of two
			// zero-size objects holds 2 and so reports 1.
			reach = -1;
			initVisit();
		}

		VisitorResult enterVertex(int index) {
			// A printed vertex contributes nothing, and continueSearch stops the search going past
			// it.
			if (printed != null && printed[index]) return null;
			// In the kernel graph, sizes hold object sizes plus one per object, so this sums both.
			reach += sizes.get(index);
			notimes++;
			return null;
		}

		int result() {
			return reach;
		}

		boolean continueSearch(int index) {
			if (printed != null && printed[index]) return false;
			return true;
		}
	};

	ReachVisitor reachVisitor = new ReachVisitor();

	class PrintVisitorResult extends VisitorResult {
		boolean printed;
	}

	static Class bruteGraphClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
