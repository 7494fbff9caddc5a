package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SortedIntEnumeration;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;
import com.ibm.jvm.util.html.Document;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

// A NewGraph is responsible for finding roots and the sizes of their
// transitive closure in a directed graph.  Cycles are collapsed into
// strong components, and runtime properties bound the algorithms
// (such as only finding the top N roots or limiting the depth at
// which trees are printed).
//
// Each vertex id is translated into an index into an array which
// then is used to index into the various arrays and bitsets maintained
// by this module.
// New translations are kept in a hashmap until they are flushed
// into the sorted arrays.
//
// The size of each vertex is recorded and can be modified, and the
// parents of each vertex can be recorded too (see setRecordParents).

public final class NewGraph extends Base {
    static java.text.DateFormat df = java.text.DateFormat.getTimeInstance();

    static boolean xml = false;

    // brute force mapping of ids to vertices

    // indexed by vertex
    IntegerArray vertexIds = new IntegerArray();
    IntegerArray vertexIndexes = new IntegerArray();

    // Translates an id into an index into the graph.
    // Once the graph is complete, calls to idToIndex are
    // satisfied by translating the id to the index assigned
    // when the graph was finalized.

    // INVARIANT: this cache is one to one onto the indexes
    //  for each index on this list there is an entry in the IntegerArray
    HashMap indexCache;

    // size of vertex for reachability computation
    IntegerArray vertexSizes = new IntegerArray();
    // size of strongly connected component
    IntegerArray dagSizes = new IntegerArray();

    boolean isDag;
    // when complete this array is also filled in and ordered by vertex id
    IntegerArray orderedVertexIds;

    // the out edges of each vertex as tree bitsets,
    // indexed by vertex index
    Edges edges = new Edges();

    int[] dagIndex; // maps vertex index to the index of the scc
    int[] reach; // reachability size for vertex
    NewGraph dag; // the strong component dag 

    PrintClient client;

    // how many vertices we know about
    int size;

    // root info

    BitSet isNotRoot = new BitSet(); // is the vertex not a root
    BitSet deleted = new BitSet(); // is the vertex to be ignored 

    int lowestId = Integer.MAX_VALUE;
    int highestId = 0;

    boolean recordParents; // do we keep a parents list
    Edges parents; // the parents of each node
    boolean complete = false;

    // temporary debugging aid
    static boolean doFreeze = false;

    // if sizeMatters then vertices carry their sizes,
    // otherwise each vertex counts as one
    boolean sizeMatters = true;


    BitSet visited;

    // graph traversal limits;
    int maxdepth = 50;
    int maxroots = 20;
    int prune = 100;

    Document doc = new Document();
    
    public NewGraph() {
	doc.setPlainText(!SvcdumpProperties.
			 getBooleanProperty("svcdump.output.html", false));
	
	maxdepth = SvcdumpProperties.getIntProperty("findroots.depth", 1000);
	sizeMatters = SvcdumpProperties.
	    getBooleanProperty("findroots.sizematters", false);
	// larger default prune value when sizeMatters is true
	prune = SvcdumpProperties.getIntProperty("findroots.prune", sizeMatters ? 10000 : 1000);

	maxroots = SvcdumpProperties.getIntProperty("findroots.maxroots", 20);

	exact = SvcdumpProperties.getBooleanProperty("findroots.exact", false); 

	// tracing...
	verbose = true;
    }

    String className() { return "NewGraph"; }

    // total number of things reachable from an id
    public int reachFrom(int id) {
	// Not cleared between calls, so a vertex counted by an earlier call is skipped later. The
	// start vertex's own size is included in the total.
	complete();
	if (visited == null) {
	    visited = new BitSet();
	}
	int i = idToIndex(id);
	Integer size = (Integer)dfs(new Visitor() {
	    int total = 0;
	    void enterNode(int n, int d) {
		total += vertexSizes.get(n);
	    }
	    Object result() {
		return new Integer(total);
	    }
	}, i, visited);
	return size.intValue();
    }

    public IntEnumeration getChildren(int id) {
	int i = idToIndex(id);
	Assert(i >= 0);
	IntEnumeration e = TreeBitSet.elements(edges.get(i));
	// map the child indexes back to ids
	class WrapIntEnumeration implements IntEnumeration {
	    IntEnumeration e;

	    WrapIntEnumeration(IntEnumeration e) {
		this.e = e;
	    }

	    public boolean hasMoreElements() {
		return e.hasMoreElements();
	    }

	    public Object nextElement() {
		return new Integer(nextInt());
		}

	    public int nextInt() {
		int i = e.nextInt();
		return vertexIds.get(i);
	    }

	    public void reset() {
		e.reset();
	    }
	}

	return new WrapIntEnumeration(e);
    }

    public int reachableVertices(int id) {
	Assert(false);
	return 0;
    }
    public int reachableSize(int id) {
	Assert(false);
	return 0;
    }

    // temp files are created for frozen objects

    void freeze(Object o, String caller) {
	log("freeze " + caller);
	try {
	    // The object must be serializable. Any failure is rethrown as an Error.
	    java.io.File f = java.io.File.createTempFile("tmp", ".freeze");
	    java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
	    java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(fos);
	    oos.writeObject(o);
	    oos.close();
	    // save reference to file
	    frozenObjects.put(caller, f);
	    log("freeze " + caller + " complete");
	} catch (Exception e) {
	    throw new Error("Error freezing object: " + e);
	}
    }

    /**
     * Each frozen object can be read back once only. Its entry and temp file are removed here.
     */
    Object unfreeze(String caller) {
	log("unfreeze " + caller);
	try {
	    java.io.File f = (java.io.File)frozenObjects.get(caller);
	    java.io.FileInputStream fis = new java.io.FileInputStream(f);
	    java.io.ObjectInputStream ois = new java.io.ObjectInputStream(fis);
	    Object o = ois.readObject();
	    ois.close();
	    frozenObjects.remove(caller);
	    f.delete();
	    log("unfreeze " + caller + " complete");
	    return o;
	} catch (Exception e) {
	    throw new Error("Error unfreezing object: " + e);
	}
    }

    // maps each caller name to the file holding its frozen object
    HashMap frozenObjects = new HashMap();
    static BruteGraph brute;

    // add an edge during graph generation

    void addEdgeByIndex(int pi, int ci) {
	// A TreeBitSet handle may change when a member is set, so the result must be stored back.
	// Handle 0 is the empty set.
	edges.put(pi, TreeBitSet.set(edges.get(pi), ci));
    }

    public void addEdge(int parent, int child) {
	int pi = idToIndex(parent);
	int ci = idToIndex(child);
	edges.put(pi, TreeBitSet.set(edges.get(pi), ci));
    }

    // flushes the outstanding names to the indexed vertexIds array
    // the cache is a small working set cache on top of that
    void flushCache() {
	if (indexCache == null) return;
	Integer[] ids = (Integer[])indexCache.keySet().toArray(new Integer[0]);
	for (int i = 0; i < ids.length; i++) {
	    Integer index = (Integer)indexCache.get(ids[i]);
	    // because of the one to one invariant between the arrays
	    // we can simply append
	    vertexIndexes.add(index);
	    vertexIds.add(ids[i]);
	}
	// Sorts by id, with vertexIndexes carried along, so unflushed lookups can search vertexIds.
	vertexIds.sort(vertexIndexes);
	indexCache = null;
    }

    void complete() {
	if (complete) return;

	// pulls out the cache into the arrays
	flushCache();

	// indexes are no longer necessary
	vertexIndexes.sort(vertexIds);
	vertexIndexes = null;
	// idToIndex rebuilds orderedVertexIds once complete
	complete = true;
    }

    // orderedVertexIds and vertexIndexes map ids to indexes
    // once the graph is complete

    public int idToIndex(int id) {
	if (complete) {
	    // Built lazily on first lookup after completion. It is a copy sorted by id, with a
	    // parallel array giving each id's index.
	    if (orderedVertexIds == null) {
		orderedVertexIds = new IntegerArray();
		vertexIndexes = new IntegerArray();
		for (int i = 0; i < vertexIds.size(); i++) {
		    orderedVertexIds.add(vertexIds.get(i));
		    vertexIndexes.add(i);
		}
		orderedVertexIds.sort(vertexIndexes);
	    }
	    int i = orderedVertexIds.indexOf(id);
	    if (i == -1) {
		System.out.println("warning! could not find id " + hex(id));
	    }
	    return vertexIndexes.get(i);
	}

	// estimated position of the id, used as a search hint
	int position = -1;
	// Interpolates where the id should fall among the known ids and passes that as a search hint.
	// For example, lowestId 100, highestId 300, size 50 and id 200 give position 25.
	if (size > 0) position =
	    (int)((((float)id - lowestId) / ((float)highestId - lowestId)) * size);

	int i = vertexIds.indexOf(id, position);
	int result;
	if (i == -1) {
	    Integer identity = new Integer(id);
	    if (indexCache == null) {
		indexCache = new HashMap();
	    }
	    Integer index = (Integer)indexCache.get(identity);

	    if (index == null) {
		// insert our new edge set
		edges.add(0);
		// if enabled do the same for parents
		if (recordParents) {
		    parents.add(0);
		}
		vertexSizes.add(1);
		// isDag must be set before the first id is added, or dagSizes falls out of step with the
		// other arrays.
		if (isDag) {
		    dagSizes.add(0);
		}
		// record the requested mapping
		result = vertexIds.size() + indexCache.size();
		Integer ixObj = new Integer(result);
		indexCache.put(identity, ixObj);
		// Bounds the hashmap by moving it into the arrays every 500000 new ids.
		if (indexCache.size() == 500000) flushCache();

		if (id < lowestId) {
		    lowestId = id;
		} else if (id > highestId) {
		    highestId = id;
		}
		size++;
	    } else {
		result = index.intValue();
	    }

	} else  {
	    result = vertexIndexes.get(i);
	}

	return result;
    }

    /**
     * Replaces any earlier parents sets. Call this before adding vertices, because idToIndex only
     * adds parent slots while recordParents is set.
     */
    public void setRecordParents(boolean f) {
	recordParents = f;
	parents = new Edges();
    }

    // return the parents of id

    public int[] getParents(int id) {
	Assert(recordParents);
	complete();
	int pid = idToIndex(id);
	int set = parents.get(pid);
	int[] result = new
	    int[TreeBitSet.numberOfElements(set)];
	int i = 0;
	IntEnumeration e = TreeBitSet.elements(set);
	while (e.hasMoreElements()) {
	    int parentIndex = e.nextInt();
	    result[i++] = vertexIds.get(parentIndex);
	}
	return result;
    }

    // releases nodes with no parents
    // returns a count of the number pruned

    public int pruneLeaves() {
	Assert(recordParents);
	complete();

	int count = 0;

	for (int ix = 0; ix < size; ix++) {
	    int set = parents.get(ix);
	    // Only vertices with an empty parents set are counted. Their id is replaced by -1.
	    if (TreeBitSet.numberOfElements(set) == 0) {
		IntEnumeration e = TreeBitSet.elements(set);
		while (e.hasMoreElements()) {
		    e.nextInt();
		}
		parents.put(ix, 0);
		vertexIds.put(ix, -1); // no name for it!
		count++;
	    }
	}
	return count;
    }

    // add an amount to the size of a vertex
    public void addToVertex(int id, int size) {
	int ix = idToIndex(id);
	vertexSizes.put(ix, vertexSizes.get(ix) + size);
    }

    // set the size of a vertex by id
    public void addVertex(int parent, int size) {
	int pi = idToIndex(parent);
	// Without sizeMatters every vertex keeps the size 1 it was given on creation.
	if (sizeMatters) {
	    vertexSizes.put(pi, size);
	}
    }

    // add these children to the vertex and set its size
    public void addVertex(int parent, int[] children, int size) {
	int pi = idToIndex(parent);
	if (sizeMatters) {
	    vertexSizes.put(pi, size);
	}

	int set = edges.get(pi);
	for (int i = 0; i < children.length; i++) {
	    int ci = idToIndex(children[i]);
	    set = TreeBitSet.set(set, ci);
	    if (recordParents) {
		parents.put(ci,
			    TreeBitSet.set(parents.get(ci), pi));
	    }
	}
	edges.put(pi, set);
    }

    void printNode(int ix, int depth, boolean done) {
	int id = vertexIds.get(ix);
	int size = reach[ix];
	for (int i = 0; i < depth; i++) System.out.print("   ");
	System.out.println(
			   size + " 0x" + hex(id) + " " + client.getName(id) + (done ? "" : " (already visited)"));
    }


    void printTree(int current) {
	complete();

	log("begin printTree");
	printNode(current, 0, true);
	dfs(new Visitor() {
	    int count = 0;

	    void visitChild (int parent, int child, boolean done, int depth) {
		// A child with reach exactly equal to prune is printed by visitChild, but continueSearch
		// does not expand it.
		if (reach[child] < prune) return;
		printNode(child, depth, done);
	    }

	    boolean continueSearch(int index, int depth) {
		return depth < maxdepth &&
		    reach[index] > prune;
	    }

	    // Children are ordered by their reach.
	    boolean sort() {
		return true;
	    }
	    int getCount(int index) {
		return reach[index];
	    }
	}, current);
	log("end printTree");
    }

    // find the linked ancestor of v whose label has the lowest dfs number

    int ancestorWithLowestSemi(int v, int[] ancestor, BitSet linked, int[] dfnum, int[] label) {
	int min = v;
	// Climbs spanning-tree parents while they are linked, keeping the vertex whose label has the
	// smallest dfs number. There is no path compression, so each call walks the whole chain.
	while (linked.get(v)) {
	    if (dfnum[label[v]] < dfnum[label[min]]) {
		min = v;
	    }
	    v = ancestor[v];
	}
	return min;
    }

    // p is the parent of w
    void link(int p, int w, BitSet linked) {
	linked.set(w);
    }

    // find the dominator tree
    // using the Lengauer-Tarjan semidominator method

    NewGraph findDominators() {
	log("begin findDominators");

	// the dfs number of the vertex i
	int[] dfnum = new int[size];
	// the vertex with dfs number i
	int[] vertex = new int[size];
	// the parent in the spanning tree of vertex i
	int[] parent = new int[size];
	// the predecessors of i in the base graph
	int[] pre = new int[size];

	// dominator of i, initially -1
	int[] idom = new int[size];
	// label[i] is the semidominator of vertex i
	int[] label = new int[size];
	// bucket[i] is the set of vertices whose semidominator is i.
	int[] bucket = new int[size];
	// the vertices linked into the forest
	BitSet linked = new BitSet();

	for (int i = 0; i < size; i++) {
	    idom[i] = -1;
	}

	class AssignDfnum extends Visitor {
	    int N = 1;
	    int[] dfnum;
	    int[] vertex;
	    int[] parent;
	    int[] pre;

	    AssignDfnum(int[] dfnum, int[] vertex, int[] parent, int[] pre) {
		this.dfnum = dfnum;
		this.vertex = vertex;
		this.parent = parent;
		this.pre = pre;
	    }


	    /**
	     * The first visit to w is its tree edge, so it fixes dfnum, vertex and parent. Every
	     * visit, including repeats, records p as a predecessor.
	     */
	    void visitChild(int p, int w, boolean firstVisit, int depth) {
		if (firstVisit) {
		    dfnum[w] = N;
		    vertex[N] = w;
		    parent[w] = p;
		    N++;
		}
		// every visiting vertex is a predecessor
		pre[w] = TreeBitSet.set(pre[w], p);
	    }

	    Object result() { 
		return null;
	    }
	}

	// Every vertex must be reachable from index 0. Otherwise its vertex[] slot stays 0 and the
	// Assert below fails. printDomTree adds pseudo edges from 0 to each root for this.
	dfs(new AssignDfnum(dfnum, vertex, parent, pre), 0);

	for (int i = size - 1; i >= 1; i--) {
	    // vertices are handled in reverse dfs order

	    int w = vertex[i];
	    Assert(w != 0);

	    // semidom = min over the predecessors of w

	    int p = parent[w];
	    int semidom = p;
	    IntEnumeration e = TreeBitSet.elements(pre[w]);
	    while (e.hasMoreElements()) {
		int v = e.nextInt();
		int sp;
		if (dfnum[v] <= dfnum[w]) {
		    sp = v;
		} else {
		    sp = ancestorWithLowestSemi(v, parent, linked, dfnum, label);
		    sp = label[sp];
		}
		if (dfnum[sp] < dfnum[semidom]) {
		    semidom = sp;
		}
	    }
	    // record the semidominator of w
	    label[w] = semidom;
	    bucket[semidom] = TreeBitSet.set(bucket[semidom], w);
	    link(p, w, linked);

	    // for each v in bucket[p] either p is the dominator of v
	    // or v is dominated by the dominator of y, resolved below
	    e = TreeBitSet.elements(bucket[p]);
	    while (e.hasMoreElements()) {
		int v = e.nextInt();
		int y = ancestorWithLowestSemi(v, parent, linked, dfnum, label);
		if (label[y] == label[v]) {
		    idom[v] = p;
		} else {
		    // The high bit marks "same dominator as y", which is resolved in the forward pass
		    // below.
		    idom[v] = y | 0x80000000;
		}
	    }
	    TreeBitSet.free(bucket[p]);
	    bucket[p] = 0;
	}

	for (int i = 1; i < size; i++) {
	    int n = vertex[i];
	    if (idom[n] < 0) {
		Assert(idom[n] != -1);
		// Forward dfs order guarantees that y, which has a smaller dfs number, is already resolved
		// when v is.
		idom[n] = idom[idom[n] & 0x7fffffff];
	    }
	}
	
	// free all predecessor bitsets
	for (int i = 0; i < size; i++) {
	    TreeBitSet.free(pre[i]);
	}

	// let go of the arrays we were allocated above

	dfnum = null;
	vertex = null;
	parent = null;

	pre = null;
	label = null;
	bucket = null;

	log("end findDominators");

	// form a dominator tree from the idom array
	NewGraph dom = new NewGraph();
	for (int i = 0; i < size; i++) {
	    // Adds the ids in index order, so the dominator tree's indexes equal this graph's. That is
	    // what lets vertexSizes be copied by i.
	    dom.idToIndex(vertexIds.get(i));
	}
	for (int i = 1; i < size; i++) {
	    dom.addEdge(vertexIds.get(idom[i]), vertexIds.get(i));
	    dom.vertexSizes.put(i, vertexSizes.get(i));
	}
	dom.complete();
	return dom;
    }

    // prevent visits to and below a vertex
    public void deleteTree(int current) {
	dfs(new Visitor(){
		// Marks at exit, so the traversal below a vertex finishes before the vertex itself is
		// excluded.
		void exitNode(int index) {
		    deleted.set(index);
		}
	    }, current);
    }

    static void Assert(boolean f) {
	if (!f) {
	    throw new Error("assert failed!");
	}
    }

    // find the strong components

    NewGraph findStrongComponents() {
	log("begin findStrongComponents");
	int[] sc = (int[])dfs(new Visitor() {
	    IntegerStack sccStack = new IntegerStack();
	    IntegerStack path = new IntegerStack();
	    int[] pre = new int[size];
	    int[] sc = new int[size];
	    int preCounter = 0;
	    // Component numbers start at 1 so they never collide with the pseudo root, which has dag
	    // id 0.
	    int componentCount=1;

	    void init() {
		for (int i = 0; i < size; i++) {
		    sc[i] = -1;
		}
	    }
	    void enterNode(int n, int depth) {
		pre[n] = preCounter++;
		sccStack.push(n);
		path.push(n);
	    }
	    void visitChild(int p, int c, boolean firstVisit, int d) {
		// A visited child that is not yet in a component is still on sccStack. Every path vertex
		// with a later preorder number is then in the same component, so it is popped.
		if (!firstVisit && sc[c] == -1) {
		    // pop the path back to c's preorder position
		    int id = path.peek();
		    while (pre[id] > pre[c]) {
			path.pop();
			id = path.peek();
		    }
		}
	    }
	    void exitNode(int n) {
		// n is still the top of path only if nothing below it reached an earlier vertex. That
		// makes n the root of its component, which is everything above it on sccStack.
		if (path.peek() == n) {
		    path.pop();
		    for (;;) {
			int r = sccStack.pop();
			sc[r] = componentCount;
			if (r == n) break;
		    }
		    componentCount++;
		}
	    }
	    Object result() {
		return sc;
	    }
	});

	// sc:  maps each vertex index to the number of its strong component
	log("create dag");
	dag = new NewGraph();
	// Set before the first idToIndex so that dagSizes gets a slot for every dag vertex.
	dag.isDag = true;
	dagIndex = new int[size];
	// connect the pseudo root
	dag.idToIndex(0);
	dag.isNotRoot.set(0);

	// create the graph of strongly connected components
	for (int i = 0; i < size; i++) {
	    // Deleted vertices join no component, so later rounds of print ignore trees already
	    // printed.
	    if (deleted.get(i)) continue;
	    int set = edges.get(i);
	    int di = dag.idToIndex(sc[i]);
	    // record dagIndex for edge source vertex
	    dagIndex[i] = di;
	    // record size of strongly connected component
	    dag.vertexSizes.put(di, dag.vertexSizes.get(di) + vertexSizes.get(i));
	    // count number of vertices in the SCC
	    dag.dagSizes.put(di, dag.dagSizes.get(di) + 1);
	    if (set == 0) continue;
	    // foreach out edge in this component
	    IntEnumeration e = TreeBitSet.elements(set);
	    while (e.hasMoreElements()) {
		int j = e.nextInt();
		// record dagIndex for edge dest vertex
		dagIndex[j] = dag.idToIndex(sc[j]);
		// edge between sccs
		if (sc[i] != sc[j]) {
		    dag.addEdge(sc[i], sc[j]);
		    // dag child not a root
		    dag.isNotRoot.set(dagIndex[j]);
		}
	    }
	}

	// find all the roots and point the pseudo root to them
	for (int i = 1; i < dag.size; i++) {
	    // remove the initial size of 1 each dag vertex starts with
	    dag.vertexSizes.put(i, dag.vertexSizes.get(i) - 1);
	    if (dag.isNotRoot.get(i)) continue;
	    dag.addEdgeByIndex(0, i);
	}

	// important that this occur after the above loop
	dag.complete();
	log("end findStrongComponents");
	return dag;
    }

     // returns the id (not dag index) of the first vertex
     // in a strong component
    int dagIdToId(int index) {
	return dagIdToIds(index)[0];
    }

    // map a dag id back into vertex ids
    int[] dagIdToIds(int index) {
	IntegerArray ids = new IntegerArray();
	int di = dag.idToIndex(index);
	for (int i = 0; i < size; i++) {
	    if (deleted.get(i)) continue;
	    if (dagIndex[i] == di) ids.add(vertexIds.get(i));
	}
	return ids.toArray();
    }

    // returns true if this is in the list of roots to consider
    boolean isRoot(int n) {
	// A vertex is a root when no edge from another component enters its component.
	return !dag.isNotRoot.get(dagIndex[n]);
    }
    
    // inner node of graph search
    // exit and enter node notify when a vertex is exited or entered
    // visitChild is called every time a vertex is visited (both
    // by edge and non tree edge)
    // continueSearch determines if any more nodes should be visited
    // in graph traversal
    // sort causes the graph traversal to sort the children by the
    // counts obtained from the getCount method
    abstract class Visitor {

	void init() { }
	void enterNode(int n, int depth) { }
	boolean continueSearch(int n, int depth) { return true; }
	void visitChild(int parent, int child,
			boolean firstVisit, int depth) { }

	void visitChildAtExit(int parent, int child) { }
	void exitNode(int n) { }
	boolean ignoreDownEdges() { return false; }
	Object result() { return null; }

	boolean sort() { return false; }
	int getCount(int n) { return 0; }

	IntEnumeration elements(int index) {
	    IntEnumeration result = null;
	    int set = edges.get(index);
	    if (set != 0) {
		result = TreeBitSet.elements(set);
		if (sort()) {
		    SortedIntEnumeration sorted = new SortedIntEnumeration();
		    while (result.hasMoreElements()) {
			int child = result.nextInt();
			sorted.add(child, getCount(child));
		    }
		    sorted.sort();
		    return sorted;
		}
	    }
	    return result;
	}
    };

    // depth first search
    // calls enterNode once per vertex, visitChild for each edge followed,
    // and exitNode once after the last edge out of a node is handled

    Object dfs(Visitor search) {
	BitSet dfn = new BitSet();
	java.util.Stack enumStack = new java.util.Stack();
	IntegerStack nodeStack = new IntegerStack();
	search.init();
	for (int i = 0; i < size; i++) {
	    dfs(search, enumStack, nodeStack, dfn, i);
	}
	return search.result();
    }

    Object dfs(Visitor search, int start) {
	BitSet dfn = new BitSet();
	return dfs(search, start, dfn);
    }

    Object dfs(Visitor search, int start, BitSet dfn) {
	java.util.Stack enumStack = new java.util.Stack();
	IntegerStack nodeStack = new IntegerStack();
	search.init();
	dfs(search, enumStack, nodeStack, dfn, start);
	return search.result();
    }

    // dfs here
    Object dfs(Visitor search, java.util.Stack enumStack, IntegerStack nodeStack, BitSet dfn, int start) {
	if (dfn.get(start) || deleted.get(start)) return search.result();

	int depth = nodeStack.depth();
	// A null enumeration means no out edges, and the node is exited on the next pass.
	IntEnumeration e = search.elements(start);
	search.enterNode(start, depth);
	nodeStack.push(start);
	enumStack.push(e);
	dfn.set(start);

	while (!nodeStack.empty()) {
	    int p = nodeStack.peek();
	    e = (IntEnumeration)enumStack.peek();
	    boolean exit = true;
	    if (e != null) {
		int c;
		// When the search is cut off, reset rewinds the children. visitChildAtExit then sees all
		// of them, including ones visited or skipped earlier.
		if (!search.continueSearch(p, nodeStack.depth()) ||
		    !e.hasMoreElements()) {
		    // no more children to search:
		    // report each child at exit
		    e.reset();
		    while (e.hasMoreElements()) {
                        c = e.nextInt();
			if (! deleted.get(c)) {
			    search.visitChildAtExit(p, c);
			}
		    }
		    // fall through and exit the node
		} else {
		    c = e.nextInt();
		    // stay on this node until its children are exhausted
		    exit = false;
		    if (! deleted.get(c)) {
			// dfn is shared across starts, so a vertex already seen from another start is reported
			// but not entered again.
			boolean ok = !dfn.get(c);
			search.visitChild(p, c, ok, nodeStack.depth());
			// an already visited child is only reported
			if (ok) {
			    dfn.set(c);
			    // the child node visitation follows
			    search.enterNode(c, nodeStack.depth());
			    IntEnumeration ce = search.elements(c);
			    nodeStack.push(c);
			    enumStack.push(ce);
			}
		    }
		}
	    }

	    if (exit) {
		search.exitNode(p);
		nodeStack.pop();
		enumStack.pop();
	    }
	}
	return search.result();
    }

    // compute the transitive closure from each root
    // and from it the reach array
    void transitiveClosure() {
	log("begin transitiveClosure");

	// Drops the ids to save memory. This graph can no longer map indexes back to ids afterward.
	vertexIds = null;

	Visitor search = new Visitor() {
	    int[] tc = new int[size];
	    boolean ignoreDownEdges() {
		return true;
	    }
	    // Closures exclude the vertex itself. For example, in a→b→c with unit sizes, reach[a] is 2
	    // and reach[c] is 0.
	    void visitChild (int n, int c, boolean firstVisit, int depth) {
		tc[n] = TreeBitSet.set(tc[n], c);
	    }
	    void visitChildAtExit (int n, int c) {
		// On an acyclic graph every child has exited, and its closure is final, before the parent
		// reports it at exit.
		if (tc[c] != 0) {
		    tc[n] = TreeBitSet.or(tc[n], tc[c]);
		}
	    }
	    void exitNode(int n) {
		tc[n] = TreeBitSet.close(tc[n]);
	    }
	    Object result() {
		return tc;
	    }
	};

	BitSet dfn = new BitSet();
	java.util.Stack enumStack = new java.util.Stack();
	IntegerStack nodeStack = new IntegerStack();

	search.init();
	for (int i = 0; i < size; i++) {
	    // Only roots start a search. Everything else is reached from them.
	    if (isNotRoot.get(i)) continue;
	    dfs(search, enumStack, nodeStack, dfn, i);
	}

	int[] closures = (int[])search.result();

	log("calculate reachability");
	// setup reachability array
	reach = new int[size];
	// convert the closure bitset into a reach size
	for (int v = 0; v < size; v++) {
	    if (closures[v] == 0) continue;
	    // convert mapping of sets to counts
	    if (!exact && !sizeMatters) {
		// This counts dag vertices, which are components, not the original vertices.
		reach[v] = TreeBitSet.numberOfElements(closures[v]);
	    } else {
		// sum up the sizes of the reachable vertices
		IntEnumeration e = TreeBitSet.elements(closures[v]);
		while (e.hasMoreElements()) {
		    int i = e.nextInt();
		    reach[v] += vertexSizes.get(i);
		}
	    }
	}

	// free the tree bit sets
	for (int v = 0; v < size; v++) {
	    TreeBitSet.free(closures[v]);
	}
	log("end transitiveClosure");
    }

    void gc() {
	log("enter gc");
	System.gc();
	// Allocates 1000 arrays of 100000 bytes between the explicit collections.
	for (int i = 0 ; i < 1000; i++) {
	    byte[] a = new byte[100000];
	    a[i] = (byte)(i << 1);
	    if (a[99] == 33) System.out.println("yes");
	}
	System.gc();
	java.lang.Runtime.getRuntime().gc();
	java.lang.Runtime.getRuntime().runFinalization();
	log("exit gc");
    }

    void message(String s) {
	gc();
	log(s + ", bits heap usage " + TreeBitSet.usage() + 
	    " free " + TreeBitSet.freeMemory());
    }

    // find up to maxroots roots one by one and print their trees
    public void print(PrintClient client) {
	complete();
	message("begin analysis");
	this.client = client;

	log("number of vertexes = " + vertexIds.size());

	// find the N roots, print out the reachability tree
	// each root's tree is deleted before looking for the next

	for (int rn = 0; rn < maxroots; rn++) {
	    int index = 0;
	    int maxReach = 0;

	    System.out.println("*** doing root " + rn + " ***");
	    System.out.println("");

	    // start up per root work
	    NewGraph dag = NewGraph.this.dag = findStrongComponents();
	    dag.transitiveClosure();
	    // keep the size information for each vertex
	    // by taking the reach of that vertex's scc
	    reach = new int[size];
	    for (int i = 0; i < size; i++) {
		// Each vertex takes its component's reach, so all members of a cycle show the same number.
		reach[i] = dag.reach[dagIndex[i]];
	    }
	    NewGraph.this.dag = null;
	    message("after trans closure");

	    // choose among the vertexes the one with the max reach set
	    for (int i = 0; i < vertexIds.size(); i++) {
		int reachSize = reach[i];
		if (reachSize > maxReach) {
		    maxReach = reachSize;
		    index = i;
		}
	    }

	    // are we really done
	    if (maxReach == 0) {
		log("no more roots!");
		return;
	    }

	    int id = vertexIds.get(index);
	    log("max reach = " + maxReach +
		" for vertex " + hex(id) + " " + client.getName(id));

	    // print the root and children
	    printTree(index);

	    // remove this tree before looking for the next root
	    deleteTree(index);
	}
	return;
    }

    // find the root with the largest reach and print its tree
    public NewGraph printLargestRoot(PrintClient client) {
	complete();
	message("begin analysis");
	this.client = client;

	log("number of vertexes = " + vertexIds.size());

	int index = 0;
	int maxReach = 0;

	// start up per root work
	NewGraph dag = NewGraph.this.dag = findStrongComponents();
	dag.transitiveClosure();
	// keep the size information for each vertex
	// by taking the reach of that vertex's scc
	reach = new int[size];
	for (int i = 0; i < size; i++) {
	    reach[i] = dag.reach[dagIndex[i]];
	}
	message("after trans closure");

	// choose among the vertexes the one with the max reach set
	for (int i = 0; i < vertexIds.size(); i++) {
	    int reachSize = reach[i];
	    if (reachSize > maxReach) {
		maxReach = reachSize;
		index = i;
	    }
	}

	int id = vertexIds.get(index);
	log("max reach = " + maxReach +
	    " for vertex " + hex(id) + " " + client.getName(id));

	// print the root and children
	printTree(index);

	// remove this tree from further searches
	deleteTree(index);
	// Unlike print, this keeps the dag so the caller receives it.
	return this.dag;
    }

    public void print(PrintClient client, int id) {
	complete();
	this.client = client;

	log("number of vertexes = " + vertexIds.size());

	// start up per root work
	NewGraph dag = NewGraph.this.dag = findStrongComponents();
	dag.transitiveClosure();
	// keep the size information for each vertex
	// by taking the reach of that vertex's scc
	reach = new int[size];
	for (int i = 0; i < size; i++) {
	    reach[i] = dag.reach[dagIndex[i]];
	}
	NewGraph.this.dag = null;

	int index = idToIndex(id);

	// print the root and children
	printTree(index);
    }

    public Vertex[] getRoots() {
	complete();

	findStrongComponents();
	dag.transitiveClosure();
	reach = new int[size];
	for (int i = 0; i < size; i++) {
	    reach[i] = dag.reach[dagIndex[i]];
	}
	Vector a = new Vector();
	// Index 0 is skipped.
	for (int i = 1; i < size; i++) {
	    if (isRoot(i)) {
		a.add(new Vertex(this, i));
	    }
	}
	dag = null;
	return (Vertex[])a.toArray(new Vertex[0]);
    }

    public void printDomTree(PrintClient client) {
	message("begin analysis");
	complete();
	this.client = client;
	findStrongComponents();
	message("after find strong components");


	// add pseudo edges linking root.
	for (int i = 1; i < size; i++) {
	    if (!isRoot(i)) continue; 
	    addEdgeByIndex(0, i);
	}

	NewGraph domTree = findDominators();
	// Index 0 holds the pseudo edges added above. Deleting it keeps it out of the root search and
	// its tree.
	domTree.deleted.set(0);
	domTree.print(client);
    }

    static NewGraph random(int seed, int N, int L) {
	java.util.Random r = new java.util.Random(seed);
	NewGraph g = new NewGraph();
	// make N vertexes
	for (int i = 1; i <= N; i++) {
	    g.addVertex(i, 0);
	}
	// put in L random edges
	for (int j = 0; j < L; ) {
	    int s = r.nextInt(N) + 1;
	    int d = r.nextInt(N) + 1;
	    // Self-loops are skipped and do not count toward L. Duplicate edges are allowed.
	    if (s == d) continue;
	    g.addEdge(s, d);
	    j++;
	}
	return g;
    }

    public static void main(String[] args) {
	for (int i = 0; i < 1000; i++) {
	    System.out.println("doing " + i);
	    NewGraph c = random(17, 10000, 20000);
	    c.findStrongComponents();
	}
    }

    public static void xxxmain(String[] args) {
	NewGraph g = new NewGraph();
	
	g.addEdge(0, 1);
	g.addEdge(0, 2);

	g.addEdge(1, 3);
	g.addEdge(1, 6);

	g.addEdge(2, 4);
	g.addEdge(2, 7);

	g.addEdge(3, 5);
	g.addEdge(3, 6);

	g.addEdge(4, 2);
	g.addEdge(4, 7);

	g.addEdge(5, 8);
	g.addEdge(5, 10);

	g.addEdge(6, 9);

	g.addEdge(7, 12);

	g.addEdge(8, 11);

	g.addEdge(9, 8);

	g.addEdge(10, 11);

	g.addEdge(11, 12);
	g.addEdge(11, 1); // a troublesome strong component

	g.print(new PrintClient() {
		char[] ids = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
			       'i', 'j', 'k', 'l', 'm' };
		public String getName(int id) {
		    return "" + (ids[id]);
		}
	    });

	System.exit(1);

	g.client = new PrintClient() {
		char[] ids = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
			       'i', 'j', 'k', 'l', 'm' };
		public String getName(int id) {
		    return "" + (char)ids[id];
		}
	    };
	System.out.println(g);
    }

    public String toString() {
	// Walks only what is reachable from index 0 and emits a graphviz digraph. client must be set
	// first.
	String body = (String)dfs(new Visitor() {
	    StringBuffer buff = new StringBuffer();
	    void visitChild (int parent, int child, boolean firstVisit, int depth) {
		String p = client.getName(vertexIds.get(parent));
		String c = client.getName(vertexIds.get(child));
		buff.append("    " + p + " -> " + c + ";\n");
	    }
	    Object result() {
		return buff.toString();
	    }
	}, 0);
	return "digraph G {\n" + body + "}";
    }

    public void check() {}
    public void activate() {}
    public boolean active() { return true; }

    public boolean nofinal;

    boolean exact = false;
}
