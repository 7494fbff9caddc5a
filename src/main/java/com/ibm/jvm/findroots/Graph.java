package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Random;

public class Graph {
	IntegerArray vertices = new IntegerArray();
	IntegerArray edgeHead = new IntegerArray();
	IntegerArray edges = new IntegerArray();

	// this is a list of sizes of each vertex.  index are the same as for "vertices".  If sizematters flag is not present the sizes will all be zero
	IntegerArray sizes = new IntegerArray();

	// width of the tree below each vertex, used by the simple algorithm
	IntegerArray widths;
	
	IntegerArray reachability;
	
	
	static final int UNKNOWN = -1;

	// Attached to each node in the edgeHead array is the index to the first
	// edge.  Both these numbers are stored in the same integer of the array.
	// It some times we need to know that this node is at the root of a tree.
	// In which case we can attach a flag to indicate this.
	static final int IS_ROOT = Integer.MIN_VALUE;

	// Once we have resolved the vertices (all the objects ids in the edges
	// have been resolved to vertex indexes) we can add a null index to each
	// of the edge lists that ends a list.
	static final int END_MARKER = 0x40000000;

	// this flag indicates the graph has been resolved
	// a resolved graph is sorted, can be searched with visitors
	boolean resolved;

	// set by activate() or when an option for this graph has been parsed
	boolean active;

	boolean sorted = true;

	// this is the current time for depth first search
	int time;

	// discovery, finishing and last touch times of each vertex
	// calculated by the depth first search
	IntegerArray discoveryTime;
	IntegerArray finishingTime;
	IntegerArray lastTouchTime;

	// For each vertex this array stores the id of the strongly connected
	// component (the vertex of the kernel dag) it belongs to.
	IntegerArray components;

	IntegerArray dfsOrder;

	int unresolved;

	IntegerArray rootSet;

	PrintClient printClient;

	Graph kernelDAG;


	public static boolean verbose = false;

	static DateFormat df;

	boolean isNotBranch[];
	int counts[];
	boolean optimize = true;
	int saved;
	int times;
	int notimes;

	static {
		df = DateFormat.getTimeInstance();
	}


	int maxdepth = 10;
	int maxroots = 7;
	int prune = 100;
	boolean printall = false;
	boolean printed[];
	static boolean xml;
	public boolean nofinal = true;
	static String version = "1.1";
	static boolean printedVersion;
	boolean sizematters = false;
	boolean simple;    // use simple non-exact algorithm for performance
	public boolean printstrings;

	int totalLength;
	int totalObjects;

	int visitorColour;
	int lastVisitorColour[];

	Graph inverse;

	// starts a new visit: a vertex counts as visited while its colour
	// equals the current visitor colour
	final void initVisit() {
		visitorColour++;
		// The colour array is reallocated only when the graph size changes; bumping the colour
		// invalidates every earlier mark without clearing the array.
		if (lastVisitorColour == null || lastVisitorColour.length != size()) {
			lastVisitorColour = new int[size()];
		}
	}

	final boolean visited(int i) {
		return lastVisitorColour[i] == visitorColour;
	}

	final void visit(int i) {
		lastVisitorColour[i] = visitorColour;
	}

	static final String getTime() {
		Calendar c = Calendar.getInstance();
		return df.format(c.getTime());
	}

	public static final void log(String s) {
		if (!printedVersion) {
			printedVersion = true;
			log("findroots version " + version);
		}
		if (xml) {
			System.out.println("<log time='" + getTime() + "'>" + s + "</log>");
		}
		else {
			System.out.println(getTime() + ": " + s);
		}
	}

	// Return the root status of a node
	final boolean isRoot(int i) {
		// IS_ROOT is the sign bit, so a root vertex has a negative edgeHead entry; getEdgeHead
		// strips it before the value is used as an edge index.
		return (edgeHead.get(i) & IS_ROOT) != 0;
	}
	
	final void setRoot(int i, boolean flag) {
		if (flag) {
			edgeHead.put(i,  edgeHead.get(i) | IS_ROOT);
		}
		else {
			edgeHead.put(i,  edgeHead.get(i) & ~ IS_ROOT);
		}
	}

	public boolean active() {return active;}

	public void activate() {active = true;}

	// total number of vertices in the graph.
	final int size() {
		return vertices.size();
	}

	// find the vertex associated with a particular object id
	// we presume the vertices array is sorted
	// returns UNKNOWN if the vertex is not in the array
	final int idToIndex(int id) {
		Assert(sorted);
		return vertices.indexOf(id);
	}

	// this is a method that adds a vertex and its edges all in one go
	// the array of targets are object ids.
	
	public final void addVertex(int id, int []targets) {
		addVertex(id, targets, 0);	
	}
	
	public final void addVertex(int id, int []targets, int size) {
		if (!sizematters) {
			size = 0;
		}
		
		// chaning the graph, therefore reset these two flags
		resolved = false;
		sorted = false;

		// add the single vertex
		vertices.add(id);
		sizes.add(size);

		totalObjects++;
		totalLength += size;
		
		// if there are no edges from this vertex just fill in null
		if (targets == null || targets.length == 0) {
			edgeHead.add(END_MARKER);
		}
		else {
			int first = edges.size();
			edgeHead.add(first);
			
			// This vertex has targets.  Add details for those target to the
			// edge array.
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] == 0) {
					continue;
				}
				edges.add(targets[i]);
				// The next-link points past the pair being written: edges.size() is the id slot
				// now filled, so +1 is its link slot and +2 the next pair.
				if (i == targets.length - 1) {
					edges.add(END_MARKER);
				}
				else {
					// When the last target is 0 it is skipped, so the final link is set to
					// END_MARKER after the loop.
					edges.add(edges.size() + 1);
				}
			}
			if (edges.size() == first) {
				edgeHead.put(edgeHead.size() - 1, END_MARKER);
			}
			else {
				edges.put(edges.size() - 1, END_MARKER);
			}
		}
	}
	
	public final void addVertex(int id) {
		addVertex(id, 0);
	}
	
	public final void addVertex(int id, int size) {
		// for performance do not pass size of objects if not needed
		if (!sizematters) {
			size = 0;
		}
		
		// chaning the graph, therefore reset these two flags
		resolved = false;
		sorted = false;

		// add the single vertex
		vertices.add(id);
		sizes.add(size);
		
		// if there are no edges from this vertex just fill in null
		edgeHead.add(END_MARKER);
		
		totalObjects++;
		totalLength += size;
	}

	private void sort() {
		if (sorted) {
			return;
		}

		vertices.sort(new SortListener() {
			public final void swap(int idx1, int idx2) {
				edgeHead.swap(idx1, idx2);
				sizes.swap(idx1, idx2);
				if (reachability != null) {
					reachability.swap(idx1,idx2);
				}
			}
		});

		sorted = true;
	}
	
	
	// add an edge to the graph
	// this edge will add to existing vertices or vertices that are already
	// present in the vertex list
	public final void addEdge(int id1, int id2) {
		int index1 = idToIndex(id1);

		if (index1 == UNKNOWN) {
			// this is the first time we came across the vertex id so add 
			// a new vertex and re-sort the vertices array
			addVertex(id1);
			sort();
			index1 = idToIndex(id1);
		}

		// A self edge is dropped only after id1 has been added, so the vertex exists even when its
		// only edge is to itself.
		if (id1 == id2) {
			return;
		}

		int index2 = idToIndex(id2);

		if (index2 == UNKNOWN) {
			// second vertex unknown... add new empty vertex and re-sort array.
			addVertex(id2);
			sort();
			// Re-sorting after adding id2 may shift id1, so its index is looked up again; index2
			// is not reused because the edge stores the id until resolve().
			index1 = idToIndex(id1);
		}

		addEdgeByIndex(index1, id2, true);

	}

	// we know the vertex, just add a link to this vertex
	final void addEdgeByIndex(int index, int id, boolean checkDuplicate) {
		Assert(!resolved);

		int head = getEdgeHead(index);

		// check to see if we already have have the edge
		// just in case we do we can return
		if (checkDuplicate) {
			int next = head;
			while (next != END_MARKER) {
				if (edges.get(next) == id) {
					return;
				}
				next = edges.get(next + 1);
			}
		}

		// if we have children, then update head of edge list
		int root = edgeHead.get(index) & IS_ROOT;
		// New edges are pushed on the front of the list; the IS_ROOT bit is kept so a vertex stays
		// marked as a root after gaining an edge.
		edgeHead.put(index, edges.size() | root);

		// stick id in edge list and then stick the entry in the edgeHead array
		edges.add(id);
		// The old head becomes this pair's link, so the list reads newest first and still ends at
		// END_MARKER.
		edges.add(head);
	}

	final void addEdgeByIndex(int index, int index2) {
		// The +1 turns an index into an id, for graphs whose ids run from 1 with vertices already
		// sorted, so index i holds id i+1.
		addEdgeByIndex(index, index2+1, true);
	}


	public final int reachability(int id) {
		int index = idToIndex(id);

		// if we already know the reachability for this root then just return it
		int reach = reachability.get(index);
		if (reach != UNKNOWN) {
			return reach;
		}

		// if this node has been printed then return zero
		if (printed != null && printed[index]) {
			reachability.put(index, 0);
			return 0;
		}

		// if we have not cut into strongly connected components then we can
		// just do the reachability tree traversal simply
		if (components == null) {
			reachVisitor.initialize();
			visit(reachVisitor, index);
			reach = reachVisitor.result();
		}
		else {
			// each node in this dag is essentially a strongly connected component
			// to get the reachability of a strongly connected component just
			// call reachability on its parent in the kernel dag.
			int component_index = components.get(index);
			// The kernel DAG is asked with the component id, which equals the kernel index because
			// kernel ids are 0, 1, 2 in order.
			reach = kernelDAG.reachability(component_index);
		}

		reachability.put(index, reach);

		return reach;
	}

	void markPrinted(int index) {
		printed[index] = true;

		// for performance simple search does not use components
		if (simple) {
			return;
		}

		// each node in the kernel dag is a strongly connected component, if we have
		// printed one member we want to remember to show none of the others if they
		// are actually encountered again
		int component_index = components.get(index);

		int kernel_index = kernelDAG.idToIndex(component_index);

		kernelDAG.printed[kernel_index] = true;

	}

	public int bruteReachability(int id) {
		int index = idToIndex(id);

		Visitor reachVisitor = new Visitor() {
			// Starts at -1 so the start vertex is not counted: a vertex with two unvisited
			// children gives 2.
			int reach = -1;

			VisitorResult enterVertex(int i) {
				reach++;
				return null;
			}
			int result() {return reach;}
		};

		reachVisitor.initialize();
		visit(reachVisitor, index);
		return reachVisitor.result();
	}


	// do a depth first search on the graph
	// during this search all the nodes will be coloured and
	// discovery and finshing times will be calculated
	void depthFirstSearch() {
		log("doing depth first search");

		if (dfsOrder == null) {
			dfsOrder = new IntegerArray(size(), 0);
			for (int i = 0; i < size(); i++) {
				dfsOrder.put(i, i);
			}
		}

		dfs(new Visitor() {
			final void initialize() {
				discoveryTime = new IntegerArray(size(), 0);
				finishingTime = new IntegerArray(size(), 0);
				if (optimize) {
					lastTouchTime = new IntegerArray(size(), 0);
				}
				time = 0;
				super.initialize();
			}


			final VisitorResult enterVertex(int i) {
				discoveryTime.put(i, ++time);
				return null;
			}

			final VisitorResult leaveVertex(int i, VisitorResult result) {
				finishingTime.put(i, ++time);
				return result;
			}

			final VisitorResult touchVertex(int i) {
				if (optimize) {
					lastTouchTime.put(i, ++time);
				}
				return null;
			}
		});
		log("finished depth first search");
	}

	// call this method to do a depth first search on the whole graph
	// it calls the visitor method back as each vertex is visited.
	public void dfs(Visitor visitor) {

		resolve();

		visitor.initialize();

		for (int i = 0; i < dfsOrder.size(); i++) {
			int rootId = dfsOrder.get(i);

			// Each vertex in dfsOrder not yet reached from an earlier start begins a new search
			// tree, reported through root() and rootAfter().
			if (!visited(rootId)) {
				visitor.root(rootId, null);
				visitor.rootAfter(rootId, visit(visitor, rootId));
			}
		}
	}

	private final void findBranches() {
		log("enter findBranches");

		depthFirstSearch();

		isNotBranch = new boolean[size()];
		counts = new int[size()];

		dfs(new Visitor() {
			final VisitorResult enterVertex(int i) {
				FindBranchResult result = new FindBranchResult();
				result.vertex = i;
				result.before = discoveryTime.get(i);
				result.after = finishingTime.get(i);
				return result;
			}

			final VisitorResult leaveVertex(int i, VisitorResult res) {
				FindBranchResult result = (FindBranchResult) res;
				// A back or cross edge touched after this vertex finished widens its interval
				// beyond its own finishing time.
				if (lastTouchTime.get(i) > result.after) {
					result.after = lastTouchTime.get(i);
				}
				return result;
			}

			final VisitorResult touchVertex(int i) {
				FindBranchResult result = new FindBranchResult();
				result.vertex = i;
				result.before = discoveryTime.get(i);
				if (lastTouchTime.get(i) > finishingTime.get(i)) {
					// if the vertex is still being processed then all we can do
					// is touch the vertex and summarize the last time it was
					// discovered.
					result.after = lastTouchTime.get(i);
				}
				else {
					result.after = finishingTime.get(i);
				}
				return result;
			}


			final VisitorResult compareVertex(int i, VisitorResult res, VisitorResult res2) {
				FindBranchResult parent = (FindBranchResult) res;
				FindBranchResult child = (FindBranchResult) res2;

				// A child interval reaching outside the parent's means the subtree shares vertices
				// with other parts, so the vertex is not a simple branch and its count cannot be
				// reused.
				if (child.before < parent.before) {
					parent.before = child.before;
					isNotBranch[i] = true;
				}
				if (child.after > parent.after) {
					parent.after = child.after;
					isNotBranch[i] = true;
				}
				return parent;
			}
		});


		dfs(new Visitor() {
			final VisitorResult enterVertex(int i) {
				FindBranchResult result = new FindBranchResult();
				result.vertex = i;
				result.count = sizes.get(i);
				return result;
			}

			final VisitorResult compareVertex(int i, VisitorResult res, VisitorResult res2) {
				FindBranchResult parent = (FindBranchResult) res;
				FindBranchResult child = (FindBranchResult) res2;

				if (child != null) {
					parent.count += child.count;
				}
				return parent;
			}

			final VisitorResult leaveVertex(int i, VisitorResult res) {
				FindBranchResult result = (FindBranchResult) res;

				if (!isNotBranch[i]) {
					// Counts are stored only for branch vertices, where the subtree total equals
					// the reachable total.
					counts[i] = result.count;
				}
				return result;
			}
		});
		log("leave findBranches");
	}


	// for nodes with no children we store an particular marker instead of an index
	// when we get the index of a nodes outgoing edges we convert that marker to
	// END_MARKER.

	final int getEdgeHead(int index) {
		int nexti = edgeHead.get(index);
		// Any head with the END_MARKER bit set counts as empty, whether or not IS_ROOT is also
		// set.
		if ((nexti & END_MARKER) != 0) {
			nexti = END_MARKER;
		}
		else {
			nexti &= ~IS_ROOT;
		}
		return nexti;
	}

	// this is the heart object of depth first search
	// it is a recursive walk from a particular node though all the
	// edges calling the visitor method for each vertex
	// the visitor method is what really does the work of implementing
	// the search.
	private final VisitorResult visit(Visitor visitor, int gidx) {
		Assert(resolved);
		int next;

		// mark this vertex as visited
		visit(gidx);

		// call the visitor method
		VisitorResult result = visitor.enterVertex(gidx);

		// only look at the edges of this vertex if the visitor method
		// says we should continue the search
		if (visitor.continueSearch(gidx)) {
			// visit this vertex recursively
			for (next = getEdgeHead(gidx);
			next != END_MARKER;
			next = edges.get(next+1)) {
				VisitorResult res;
				int index = edges.get(next);
				// Unresolved targets were replaced by -1 in resolve() and are skipped.
				if (index == -1) {
					continue;
				}

				if (!visited(index)) {
					res = visit(visitor,index);
				}
				else {
					// An already visited target still reports to the visitor through touchVertex
					// so branch detection can see back and cross edges.
					res = visitor.touchVertex(index);
				}
				result = visitor.compareVertex(gidx, result, res);
			}
		}

		return visitor.leaveVertex(gidx, result);
	}

	// create a new graph that is the inverse of the current graph
	private Graph inverse() {
		log("enter inverse");
		resolve();

		Graph g = new Graph();

		// The inverse shares the vertex array, so indexes match in both graphs and its dfsOrder
		// can be copied back unchanged.
		g.vertices = vertices;
		g.sizes = null;
		g.edgeHead = new IntegerArray(size(), END_MARKER);

		for (int i = 0; i < size(); i++) {
			int id = vertices.get(i);

			for (int next = getEdgeHead(i);
			next != END_MARKER;
			next = edges.get(next+1)) {

				int index = edges.get(next);
				if (index == -1) {
					continue;
				}

				// Edges are added by index with the source id, then resolved by the inverse's own
				// resolve(); duplicate checks are skipped for speed.
				g.addEdgeByIndex(index, id, false);
			}
		}

		// the dfs order of the inverse graph is the normal vertex order
		g.dfsOrder = new IntegerArray(size(), 0);
		for (int i = 0; i < size(); i++) {
			g.dfsOrder.put(i, i);
		}


		g.resolve();
		log("exit inverse");
		return g;
	}

	public void stronglyConnectedComponents() {
		log("enter stronglyConnectedComponents");
		resolve();

		// build a graph that is the inverse of this graph...
		// a graph with all the edges reversed
		inverse = inverse();
		inverse.depthFirstSearch();

		// reverse the vertices based on finishing times as per instructions
		// in Kardormen et al.
		inverse.finishingTime.reverseSort(inverse.dfsOrder);

		// the id of the inverse graph is the same as the regular graph so this
		// dfs order is the order of iterating in the regular graph as per
		// requirements of Kardorman
		dfsOrder = inverse.dfsOrder;

		// the regular graph's search times are not the same.  So we null them to
		// ensure they are recalculated if needed
		discoveryTime = null;
		finishingTime = null;
		lastTouchTime = null;

		inverse.discoveryTime = null;
		inverse.finishingTime = null;
		inverse.lastTouchTime = null;

		log("finished calculating inverse order");
		inverse = null;
		kernelDAG = new Graph();
		kernelDAG.optimize = optimize;

		components = new IntegerArray(size(), UNKNOWN);

		dfs(new Visitor() {

			final VisitorResult enterVertex(int i) {
				// The kernel vertex added by root() for the current tree is the last one, and its
				// id equals its index until the kernel is sorted.
				int index = kernelDAG.size() - 1;
				components.put(i,index);
				// Each component's kernel size is the sum of its members' sizes plus one per
				// member; for example, three members of size zero give 3.
				kernelDAG.sizes.put(index, kernelDAG.sizes.get(index) + sizes.get(i) + 1);
				return null;
			}

			final void root(int i, VisitorResult res) {
				// every root marks the start of a new strongly connected component
				// each connected component becomes one vertex in the dfs graph
				int index = kernelDAG.size();

				// Kernel vertex ids run 0, 1, 2 in creation order, so sort() keeps index equal to
				// id.
				kernelDAG.addVertex(index);
				kernelDAG.setRoot(index, true);
			}
		});

		log("finished creating kernel DAG vertices");

		kernelDAG.sort();

		log("add edges to kernel DAG");
		// in the kernel DAG we have added all the nodes and we know whether they
		// are the root of a strongly connected component.
		// Now we need to add the edges to correspond to the edges of the regular DAG
		for (int i = 0; i < size(); i++) {
			for (int next = getEdgeHead(i);
			next != END_MARKER;
			next = edges.get(next+1)) {

				int index = edges.get(next);
				if (index == -1) {
					continue;
				}

				int c1 = components.get(i);
				int c2 = components.get(index);

				if (c1 == c2) {
					continue;
				}

				Assert(c1 >= 0 && c2 >= 0);

				kernelDAG.addEdge(c1, c2);
				int idx = kernelDAG.idToIndex(c2);
				// A component reached by an edge from another one is not a root of the kernel DAG.
				kernelDAG.setRoot(idx, false);
			}
		}
		log("finished adding edges to kernel DAG");

		kernelDAG.resolve();
		// Only kernel roots start searches, so every kernel vertex is reached from some root.
		kernelDAG.dfsOrder = new IntegerArray();

		for (int i = 0; i < kernelDAG.size(); i++) {
			if (kernelDAG.isRoot(i)) {
				kernelDAG.dfsOrder.add(i);
			}
		}

		Assert(kernelDAG.unresolved == 0);

		log("exit stronglyConnectedComponents our size = " + size() + " kernel size = " + kernelDAG.size());

		if (optimize) {
			kernelDAG.findBranches();
		}
	}

	// find the roots of the graph
	// this method creates a kernel graph that is a strongly connected component for the
	// whole graph.
	// it then iterates over this kernel graph looking for the roots of the each
	// strongly connected component
	// These roots are returned in the rootSet array
	int[] findRoots() {
		if (rootSet == null) {
			log("enter findRoots");
			stronglyConnectedComponents();
			rootSet = new IntegerArray();

			boolean visited[] = new boolean[kernelDAG.size()];

			for (int i = 0; i < size(); i++) {
				int j = components.get(i);
				int index = kernelDAG.idToIndex(j);

				// Only one object per root component is reported, the first in vertex order,
				// tracked by component id in visited.
				if (kernelDAG.isRoot(index) && !visited[j]) {
					rootSet.add(vertices.get(i));
					visited[j] = true;
				}
			}

			log("exit findRoots, number of roots = " + rootSet.size());
		}

		return rootSet.toArray();
	}


	void resolve() {
		// if the graph is already resolved then just return
		if (resolved) {
			return;
		}
		log("enter resolve");
		// Set before sort() so idToIndex's sorted assertion holds and a second call does nothing.
		resolved = true;
		sort();

		// Edges are stored as pairs of target and link; only the even slots hold targets and are
		// rewritten from ids to vertex indexes.
		for (int i = 0; i < edges.size(); i+=2) {
			int index = idToIndex(edges.get(i));
			// Targets with no vertex become -1; every traversal skips -1 entries, and the count is
			// kept in unresolved.
			if (index == UNKNOWN) {
				unresolved++;
				edges.put(i,-1);
			}
			else {
				edges.put(i,index);
			}

		}
		log("exit resolve");
	}

	static Graph random(int seed, int n, int e) {
		Random random = new Random(seed);
		Graph graph = new Graph();
		int half = n/2;
		for (int i = 1; i <= n; i++) {
			graph.addVertex(i);
		}
		graph.vertices.sort();
		int j = 0;
		while(j < e) {
			int id1 = random.nextInt(n);
			int id2 = random.nextInt(n);
			// Edges between the lower and upper halves are rejected, so only the vertex at index
			// half joins them.
			if ((id1 < half && id2 > half) || (id1 > half && id2 < half)) {
				continue;
			}
			if (id1 == id2) {
				continue;
			}
			if (id1 == half || id2 == half) {
				System.out.println("created link from " + id1 + " to " + id2);
			}
			graph.addEdgeByIndex(id1, id2 + 1, true);
			j++;
		}
		return graph;
	}


	public String toString() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			int next = getEdgeHead(i);

			int id1 = vertices.get(i);
			while (next != END_MARKER) {
				int index = edges.get(next);
				if (index != -1) {
					if (resolved) {
						index = vertices.get(index);
					}
					b.append(id1 + " --> " + index + "\n");
				}
				next = edges.get(next + 1);
			}

		}
		return b.toString();
	}

	static int nextIndex = 1;

	static void upper(Graph graph, int index, int depth) {
		int i = nextIndex;
		graph.addEdgeByIndex(i, index);
		graph.addEdgeByIndex(i+1, index);
		nextIndex += 2;

		if (depth > 0) {
			upper(graph, i, depth - 1);
			upper(graph, i + 1, depth - 1);
		}
	}


	static void lower(Graph graph, int index, int depth) {
		int i = nextIndex;
		graph.addEdgeByIndex(index, i);
		graph.addEdgeByIndex(index, i+1);
		nextIndex += 2;

		if (depth > 0) {
			lower(graph, i, depth - 1);
			lower(graph, i + 1, depth - 1);
		}
	}

	public static void main(String[] args) {
		Graph graph;

		// if we have less than three arguments assume we are printing the depth
		// limited tree
		if (args.length < 3) {
			graph = new Graph();

			// arg0 is the depth of the tree - desired number of roots should be
			// two to the power of one less than the depth
			int depth = Integer.parseInt(args[0]);
			// For depth 3 this gives n = 1 + 32 - 4 = 29: vertex 1 plus two binary trees of 14
			// vertices each, one above and one below it.
			int n = 1 + (4 << depth) - 4;
			System.out.println("n = " + n);

			for (int i = 1; i <= n ; i++) {
				graph.addVertex(i);
			}

			graph.vertices.sort();

			upper(graph, 0, depth-1);
			lower(graph, 0, depth-1);

			// a second argument turns off the optimization
			if (args.length > 1) {
				graph.optimize = false;
			}
		}

		// if we have three or more arguments assume we are printing a randomly
		// generate graph with random number of edges
		else {
			log("create random graph");
			int n = Integer.parseInt(args[0]);
			int seed = Integer.parseInt(args[1]);
			int mult = Integer.parseInt(args[2]);

			// multiplier times n to give the number of edges
			// but due to duplicates and so on then reduce this a little
			graph = Graph.random(seed, n, n*mult/(mult-1));
			log("finished creating random graph");
		}

		graph.resolve();
		graph.prune = 0;

		if (args.length > 3) {
			graph.optimize = false;
		}

		graph.maxroots = 1;

		graph.print(null);
	}



	void check() {
		int roots[] = findRoots();
		reachability = new IntegerArray(size(), UNKNOWN);
		kernelDAG.reachability = new IntegerArray(kernelDAG.size(), UNKNOWN);

		for (int i = 0; i < roots.length; i++) {
			int r1 = reachability(roots[i]);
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

	static String hex(int i) {
		return Integer.toHexString(i);
	}

	static void Assert(boolean condition) {
		if (!condition) {
			throw new Error("assert failed!");
		}
	}

	public static String[] options() {
		return new String[] {
				"-depth=<int>",
				"-roots=<int>|all",
				"-prune=<int>",
				"-printall",
				"-xml",
				"-final",
				"-version",
				"-sizematters",
				"-verbose",
				"-simple",
				"-printstrings",
				"-help",
		};
	}

	public static String[] optionDescriptions() {
		return new String[] {
				"\tDepth of the tree for each root (default 10)",
				"The number of roots to print (default 7)",
				"\tPrune nodes with fewer children (default 100)",
				"\tPrint objects even if they have been done once",
				"\t\tPrint output in XML",
				"\tInclude java/lang/ref/Finalizer classes (off by default)",
				"\tPrint version",
				"\tUse object sizes as basis for tree order",
				"\tPrint extra debugging info",
				"\t\tUse simple non-exact algorithm that is much quicker",
				"\tPrint the first 40 chars of arrays of char (SVC dumps only)",
				"\t\tPrint extended help info in html format",
		};
	}

	public boolean parseOption(String arg) {
		if (arg.equals("-version")) {
			System.out.println("Version " + version);
			System.exit(0);
		}
		else if (arg.equals("-help")) {
			InputStream in = Graph.class.getResourceAsStream("help.html");
			try {
				int i;
				while ((i=in.read()) != -1) {
					char c = (char)i;
					System.out.print(c);
				}
			} catch(Exception e) {
				System.err.println("Problem reading help.html");
			}
			System.exit(0);
		}
		else if ("-printstrings".equals(arg)) {
			printstrings = true;
		}
		else if ("-simple".equals(arg)) {
			simple = true;
		}
		else if ("-verbose".equals(arg)) {
			verbose = true;
		}
		else if ("-sizematters".equals(arg)) {
			sizematters = true;
		}
		else if ("-final".equals(arg)) {
			nofinal = false;
		}
		else if ("-xml".equals(arg)) {
			xml = true;
		}
		else if ("-printall".equals(arg)) {
			printall = true;
		}
		else {
			int i = arg.indexOf('=');
			if (i < 0) {
				return false;
			}

			String key = arg.substring(0,i);
			String value = arg.substring(i+1);

			if ("-depth".equals(key)) {
				maxdepth = Integer.parseInt(value,10);
			}
			else if ("-roots".equals(key)) {
				if (value.equals("all")) {
					maxroots = -1;
				}
				else {
					maxroots = Integer.parseInt(value,10);
				}
			}
			else if ("-prune".equals(key)) {
				prune = Integer.parseInt(value,10);
			}
			else {
				return false;
			}
		}

		active = true;

		return true;
	}

	void calculateReachability() {
		log("calculate reachability");

		// Reachability is recomputed for every root each round, because vertices printed in the
		// previous round now count as zero.
		reachability.putAll(UNKNOWN);
		kernelDAG.reachability.putAll(UNKNOWN);

		IntegerArray r = new IntegerArray();
		int maxReach = UNKNOWN;

		for(int i = 0; i < rootSet.size(); i++) {
			int rid = rootSet.get(i);
			int g_index = idToIndex(rid);
			int pass = 0;

			int res = reachability(rid);

			if (res > maxReach) {
				maxReach = res;
			}

			r.add(res);
		}

		// The roots are reordered by decreasing reachability, so rootSet.get(0) is the largest
		// remaining root.
		r.reverseSort(rootSet);

		log("finished calculate reachability, saved = " + kernelDAG.saved + " times = " + kernelDAG.times + " notimes = " + kernelDAG.notimes + "\n");

	}

	/**
	 * Recursive width in visit order: a vertex already reached by another tree is counted only in
	 * the first tree that reached it.
	 */
	final int width(int index) {
		int width;

		if (sizematters) {
			width = sizes.get(index);
		}
		else {
			width = 1;
		}

		visit(index);

		for (int next = getEdgeHead(index); next != END_MARKER; next = edges.get(next + 1)) {
			int nextIndex = edges.get(next);

			if (nextIndex == -1) {
				continue;
			}

			if (!visited(nextIndex)) {
				int w = width(nextIndex);
				width += w;
			}
		}

		widths.put(index,width);

		return width;
	}

	void info() {
		if (sizematters) {
			log("Now we print the largest roots with the biggest one first up to a maximum of " + 
					maxroots + " roots. The number to the left is the total space occupied by all the objects that are reachable from that object. Child objects are indented.");
		}
		else {
			log("Now we print the largest roots with the biggest one first up to a maximum of " + 
					maxroots + " roots. The number to the left is the count of all the objects that are reachable from that object. Child objects are indented.");
		}
	}

	void simplePrint() {
		resolve();
		initVisit();
		widths = new IntegerArray(size(), 0);
		IntegerArray widths2 = new IntegerArray(size(), 0);
		IntegerArray ids = new IntegerArray();

		// calculate the width of the tree with each node as the root
		for (int i = 0; i < size(); i++) {
			ids.add(vertices.get(i));
			if (!visited(i)) {
				width(i);
			}

			// The width is copied so the copy can be reordered together with ids while widths
			// stays indexed by vertex.
			widths2.put(i, widths.get(i));
		}

		// reverse sort so biggest wig comes first
		widths2.reverseSort(ids);

		// sort out the max roots if it was not specified
		if (maxroots == -1) {
			maxroots = size();
		}

		info();


		int runningTotal = 0;
		int r = 0;

		// now iterate over the roots up to the maximum desired number or the minimum
		// prune size
		for (int i = 0; i < size(); i++) {
			if (r >= maxroots) {
				break;
			}

			// we now traverse the roots in order of decreasing width
			int index = idToIndex(ids.get(i));

			// if a node has been printed then it is not worth printing as a root
			if (printed[index]) {
				continue;
			}

			int count = widths.get(index);
			// Widths are sorted in decreasing order, so the first root below prune means all the
			// rest are below it too.
			if (count < prune) {
				System.out.println("\nRemaining roots pruned because they are smaller than " + prune);
				break;
			}

			runningTotal+= count;

			if (xml) {
				System.out.println("<root index='" + i + "' running_total = '" + runningTotal + "'>");
			}
			else {
				System.out.println("\n*** root " + i + " (running total " + runningTotal + ") ***\n");
			}

			// now print the vertex.
			printVertex(ids.get(i));

			if (xml) {
				System.out.println("</root>");
			}

			r++;
		}
	}

	public void print(PrintClient aPrintClient) {
		printClient = aPrintClient;

		printed = new boolean[size()];

		// the simple mode uses a quicker non-exact algorithm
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

		int runningTotal = 0;

		long time = System.currentTimeMillis();

		reachability = new IntegerArray(size(), UNKNOWN);
		kernelDAG.reachability = new IntegerArray(kernelDAG.size(), UNKNOWN);

		// Each round prints the largest remaining root; printed vertices then drop out of later
		// reachability.
		for (int i = 0; i < maxroots; i++) {
			calculateReachability();

			runningTotal += reachability(rootSet.get(0));

			if (xml) {
				System.out.println("<root index='" + i + "' running_total = '" + runningTotal + "'>");
			}
			else {
				System.out.println("\n*** root " + i + " (running total " + runningTotal + ") ***\n");
			}
			printVertex(rootSet.get(0));

			if (xml) {
				System.out.println("</root>");
			}

			long time2 = System.currentTimeMillis();
		}

		log("total size " + totalLength + " total objects " + totalObjects);

	}

	public void printVertex(int id) {
		int i = idToIndex(id);

		// Printing replaces dfsOrder with a single start vertex, so the component order computed
		// earlier is lost after the first print.
		dfsOrder = new IntegerArray();
		dfsOrder.add(idToIndex(id));

		dfs(new Visitor() {
			int depth = 0;

			final VisitorResult enterVertex(int i) {
				depth++;

				PrintVisitorResult result = new PrintVisitorResult();

				if (printed[i] && !printall) {
					return result;
				}

				// Vertices past maxdepth are still entered for depth tracking but are not printed.
				if (depth >= maxdepth) {
					return result;
				}

				int count;
				if (simple) {
					// we know tree size - want to know remaining space in this tree including what we are about to print
					count = widths.get(i);
				}
				else {
					count = reachability(vertices.get(i));
				}

				if (count < prune) {
					return result;
				}

				if (!xml) {
					for (int j = 0; j < depth - 1; j++) {
						System.out.print("    ");
					}
				}

				int id = vertices.get(i);
				String name = printClient == null ? "" : printClient.getName(id);

				if (xml) {
					System.out.println("<node count='" + count + "' id='0x" + hex(id) + "'>" + name);
				}
				else {
					System.out.println(count + " 0x" + hex(id) + " " + name);
				}
				result.printed = true;
				return result;
			}

			final VisitorResult leaveVertex(int i, VisitorResult res) {
				PrintVisitorResult result = (PrintVisitorResult) res;
				depth--;
				// Every vertex left is marked printed, even if it was not printed because of depth
				// or prune.
				markPrinted(i);

				if (result.printed && xml) {
					System.out.println("</node>");
				}
				return result;
			}

			final boolean continueSearch(int i) {
				// if the user specified printall then it does not matter a fig
				// if the node has already been printed.
				if (printall) {
					return true;
				}

				// if the node has already been printed then there is no need to
				// continue printing downwards.
				return !printed[i];
			}
		});
	}

	// this is like the dfs but we cannot take the dfsOrder because we do not want to
	// do a complete search - we just check to see how it will print.
	public void printTopOfTree(int id) {
		int i = idToIndex(id);

		dfsOrder = new IntegerArray();
		dfsOrder.add(idToIndex(id));

		dfs(new Visitor() {
			int depth = 0;

			final VisitorResult enterVertex(int i) {
				depth++;
				for (int j = 0; j < depth - 1; j++) {
					System.out.print("    ");
				}
				int id = vertices.get(i);

				String name = printClient == null ? "" : printClient.getName(id);

				System.out.println("0x" + hex(id) + " " + name);
				return null;
			}

			final VisitorResult leaveVertex(int i, VisitorResult res) {
				depth--;
				return null;
			}

			final boolean continueSearch(int i) {
				return depth < 7;
			}
		});
	}



	class VisitorResult {}

	class FindBranchResult extends VisitorResult {
		int before;
		int after;
		int count;
		int vertex;
	}

	class PrintVisitorResult extends VisitorResult {
		boolean printed;
	}


	class Visitor {
		void initialize() {
			initVisit();
		}

		VisitorResult enterVertex(int i) {return null;}
		VisitorResult leaveVertex(int i, VisitorResult res) {return res;}
		VisitorResult touchVertex(int i) {return null;}
		VisitorResult compareVertex(int i,VisitorResult res2, VisitorResult res) {return res2;}
		void root(int i, VisitorResult res) {return;}
		void rootAfter(int i, VisitorResult res) {return;}
		boolean continueSearch(int i) {return true;}
		int result() {return 0;}
	}

	class ReachVisitor extends Visitor {
		int reach;

		void initialize() {
			// Starting at -1 makes the count exclude the start vertex when sizes are zero.
			reach = UNKNOWN;
			super.initialize();
		}

		VisitorResult enterVertex(int i) {
			// if the node has already been printed then it is not worth anything as a root
			if (printed != null && printed[i]) {
				return null;
			}

			// if this is not a branch node then we can shortcut traversal of the tree and obtain
			// the precalculated sizes of this tree.
			if (optimize && !isRoot(i) && !isNotBranch[i]) {
				// the counts are correct
				reach += counts[i];

				saved += counts[i] - sizes.get(i);
				times++;
			}
			else {
				reach += sizes.get(i);
				notimes++;
			}
			return null;
		}
		int result() {return reach;}
		boolean continueSearch(int index) {
			// if this node has been printed, then it will not be able to contribute
			// to the tree we are traversing
			if (printed != null && printed[index]) {
				return false;
			}

			// if we are not doing optimization then we should always traverse the
			// full tree
			if (!optimize) {
				return true;
			}

			// if this is a root or has more than one parent then we need to run the
			// full tree traversal
			return isRoot(index) || isNotBranch[index];
		}
	}

	ReachVisitor reachVisitor = new ReachVisitor();
}
