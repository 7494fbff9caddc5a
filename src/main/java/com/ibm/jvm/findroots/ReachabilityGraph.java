/*
 * Finds the vertices of an object graph that keep the most memory reachable, and prints them as
 * indented trees. Strongly connected components are collapsed into a DAG, and the DAG's transitive
 * closure gives each vertex a reach value. print then repeatedly picks the vertex with the highest
 * reach, prints its tree pruned by reach and depth, and calls deleteTree before recomputing.
 * printDomTree first links every root vertex to index 0, builds the dominator tree with
 * findDominators, and runs the same printing on that tree.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;

import java.util.BitSet;
import java.util.Vector;

public final class ReachabilityGraph extends SimpleGraph
{
    int            maxdepth     = 50;
    int            maxroots     = 20;
    int            prune        = 100;
    boolean        exact        = false;
    boolean        uselessmemory = false;
    /**
     * dagIndex maps each vertex index to its component's index in dag; reach holds, per vertex
     * index, the reach of that vertex's component, copied out so dag can be dropped.
     */
    int dagIndex[];
    int reach[];
    StrongComponentsGraph dag;
    PrintClient client;
    BitSet visited;

    public ReachabilityGraph()
    {
        maxdepth = SvcdumpProperties.getIntProperty("findroots.depth", 1000);
        // prune defaults to 10000 when sizeMatters is set and to 1000 otherwise; the field
        // initialisers above are always replaced by these property lookups.
        prune = SvcdumpProperties.getIntProperty("findroots.prune", sizeMatters? 10000 : 1000);
        maxroots = SvcdumpProperties.getIntProperty("findroots.maxroots", 20);
        exact = SvcdumpProperties.getBooleanProperty("findroots.exact", false);
        uselessmemory = SvcdumpProperties.getBooleanProperty("findroots.uselessmemory", false);
    }

    String className() { return "ReachabilityGraph"; }

    public int reachFrom(final int id)
    {
        // vertices already visited by earlier calls are not counted again
        complete();
        if (visited == null) visited = new BitSet();
        final int index = idToIndex(id);
        return ((Integer)dfs(new Visitor()
        {
            int n = 0;

            // Adds the size of each newly entered vertex; for example, a start vertex of size 16
            // that reaches one unvisited vertex of size 24 yields 40.
            void enterNode(int x, int depth) { n += vertexSizes.get(x); }

            Object result() { return new Integer(n); }
        }, index, visited)).intValue();
    }

    public int reachableVertices(int id)
    {
        Assert(false);
        return 0;
    }

    public int reachableSize(int id)
    {
        Assert(false);
        return 0;
    }

    /**
     * Indents three spaces per depth level and prints the reach first, then the hex id and client
     * name; a vertex met again through another edge gets the already-visited marker.
     */
    void printNode(int x, int depth, boolean firstVisit)
    {
        int id = vertexIds.get(x);
        int r = reach[x];
        for (int k = 0; k < depth; k++) System.out.print("   ");
        System.out.println(
            r + " 0x" + hex(id) + " " + client.getName(id)
            + (firstVisit? "" : " (already visited)"));
    }

    void printTree(int root)
    {
        complete();
        log("begin printTree");
        printNode(root, 0, true);
        dfs(new Visitor()
        {
            int count = 0;

            void visitChild(int x, int neigh,
                            boolean firstVisit, int depth)
            {
                // Children with reach below prune are hidden, while continueSearch expands only
                // those above it; with prune 1000, a child reaching exactly 1000 is printed as a
                // leaf.
                if (reach[neigh] < prune) return;
                printNode(neigh, depth, firstVisit);
            }

            boolean continueSearch(int x, int depth)
            {
                return depth < maxdepth && reach[x] > prune;
            }

            // getCount supplies reach as the key dfs uses when sort asks it to order children.
            int getCount(int x) { return reach[x]; }

            boolean sort() { return true; }

        }, root);
        log("end printTree");
    }

    /**
     * Walks up the ancestor chain from v while vertices are linked, keeping the one whose label
     * has the smallest semi number; the first unlinked ancestor ends the walk and is not
     * considered. There is no path compression, so each call costs the length of the linked chain.
     */
    int ancestorWithLowestSemi(int v,
                               int[] ancestor,
                               BitSet linked,
                               int[] semi,
                               int[] label)
    {
        int u = v;
        while (linked.get(v))
        {
            if (semi[label[v]] < semi[label[u]]) { u = v; }
            v = ancestor[v];
        }
        return u;
    }

    /**
     * Only marks w as linked; ancestorWithLowestSemi follows the parent array itself, so the
     * forest edge from v to w needs no separate storage.
     */
    void link(int v, int w, BitSet linked)
    {
        linked.set(w);
    }

    /**
     * Computes immediate dominators from index 0 by the Lengauer-Tarjan semidominator method, then
     * returns a new graph with an edge from each vertex's immediate dominator to it. Every vertex
     * must be reachable from index 0; otherwise vertex[i] keeps the value 0 and the assertion
     * below fails.
     */
    ReachabilityGraph findDominators()
    {
        log("begin findDominators");
        int[] dfnum = new int[size];
        int[] vertex = new int[size];
        int[] parent = new int[size];
        int[] preds = new int[size];       // sets at each vertex
        int[] idom = new int[size];
        int[] bucket = new int[size];      // sets at each vertex
        BitSet linked = new BitSet();

        for (int i = 0; i < size; i ++) idom[i] = -1;

        class AssignDfnum extends Visitor
        {
            /**
             * Numbering starts at 1 because the start vertex keeps dfnum 0 and vertex[0] keeps 0
             * from the array defaults.
             */
            int N = 1;
            int[] dfnum, vertex, parent, pre;
            AssignDfnum(int[] dfnum, int[] vertex, int[] parent, int[] pre)
            {
                this.dfnum = dfnum;
                this.vertex = vertex;
                this.parent = parent;
                this.pre = pre;
            }

            void visitChild(int parN, int childN, boolean flag, int depth)
            {
                if (flag)
                {
                    dfnum[childN] = N;
                    vertex[N] = childN;
                    parent[childN] = parN;
                    N++;
                }
                // Every edge seen, tree edge or not, records parN as a predecessor of childN; set
                // returns a possibly new set handle, so the result must be stored back.
                pre[childN] = TreeBitSet.set(pre[childN], parN);
            }

            Object result() { return null; } // not used
        }
        dfs(new AssignDfnum(dfnum, vertex, parent, preds), 0);

        int[] label = new int[size];
        // Vertices are handled in decreasing dfnum, so any predecessor with a larger number is
        // already linked when its ancestor chain is walked.
        for (int i = size-1; i >= 1; i--)
        {
            int w = vertex[i];
            Assert(w != 0); // since root is not reachable
            int p = parent[w];
            int s = p;
            // compute semidominator
            IntEnumeration e = TreeBitSet.elements(preds[w]);
            while (e.hasMoreElements())
            {
                int v = e.nextInt();
                int u;
                if (dfnum[v] <= dfnum[w]) u = v; // v is a semidom
                else
                {
                    u = label[ancestorWithLowestSemi(v, parent, linked,
                                                     dfnum, label)];
                }
                if (dfnum[u] < dfnum[s]) s = u;
            }
            // label[w] holds w's semidominator vertex, so semi[label[x]] inside
            // ancestorWithLowestSemi is that semidominator's dfnum.
            label[w] = s;

            // compute immediate dominators of the vertices in p's bucket
            bucket[s] = TreeBitSet.set(bucket[s], w);
            link(p, w, linked);
            // p's bucket holds vertices whose semidominator is p; with w, a child of p, now
            // linked, their chains up to p are complete.
            e = TreeBitSet.elements(bucket[p]);
            while (e.hasMoreElements())
            {
                int v = e.nextInt();
                int u = ancestorWithLowestSemi(v, parent, linked,
                                               dfnum, label);
                // If the lowest-semi ancestor u has the same semidominator as v, then p is v's
                // immediate dominator; otherwise v's dominator equals u's, which is deferred by
                // storing u with the sign bit set.
                if (label[u] == label[v]) idom[v] = p;
                else idom[v] = 0x80000000 | u;
            }

            TreeBitSet.free(bucket[p]);
            bucket[p] = 0;
        }
        // Increasing dfnum order resolves u, a tree ancestor of v with a smaller number, before v
        // copies its dominator; a remaining -1 would mean v was never placed in any bucket.
        for (int i = 1; i < size; i++)
        {
            int w = vertex[i];
            if (idom[w] < 0)
            {
                Assert(idom[w] != -1);
                idom[w] = idom[idom[w] & 0x7fffffff];
            }
        }
        for (int i = 0; i < size; i++) TreeBitSet.free(preds[i]);
        dfnum = null;
        vertex = null;
        parent = null;
        preds = null;
        bucket = null;
        linked = null;
        label = null;

        log("end findDominators");

        // Registering every id in the same order gives the new graph identical indices, which the
        // index-based size copy below relies on.
        ReachabilityGraph g = new ReachabilityGraph();
        for (int i = 0; i < this.size; i++)
        {
            g.idToIndex(vertexIds.get(i));
        }
        for (int i = 1; i < this.size; i++)
        {
            g.addEdge(vertexIds.get(idom[i]), vertexIds.get(i));
            g.vertexSizes.put(i, vertexSizes.get(i));
        }
        g.complete();
        return g;
    }

    /**
     * Builds components with a path-based search: s holds vertices not yet assigned a component,
     * and path holds candidate component roots, popped while a non-tree edge reaches an unassigned
     * vertex with a smaller preorder number.
     */
    StrongComponentsGraph findStrongComponents()
    {
        log("begin findStrongComponents");

        // use a path-based depth-first search to find strong components
        int[] component = (int[])dfs(new Visitor()
        {
            IntegerStack s = new IntegerStack();
            IntegerStack path = new IntegerStack();
            int pre[] = new int[size];
            int sc[] = new int[size];
            int preCounter = 0;
            // Component ids start at 1 because id 0 is reserved for the dag's synthetic root.
            int componentId = 1;

            void init()
            {
                for (int i = 0; i < size; i++) sc[i] = -1;
            }

            void enterNode(int x, int depth)
            {
                pre[x] = preCounter++;
                s.push(x);
                path.push(x);
            }

            void visitChild(int x, int neigh, boolean flag, int depth)
            {
                if (flag || sc[neigh] != -1) return;
                while (pre[path.peek()] > pre[neigh])
                {
                    path.pop();
                }
            }

            void exitNode(int x)
            {
                // x roots a component only if no later edge popped it from path, and everything
                // above it on s belongs to that component. In a cycle a->b->a, the edge b->a pops
                // b, so exiting a assigns a and b together.
                if (path.peek() == x)
                {
                    int y;
                    path.pop();
                    do
                    {
                        y = s.pop();
                        sc[y] = componentId;
                    } while (y != x);
                    componentId++;
                }
            }

            Object result() { return sc; }
        });

        log("create dag");
        dag = new StrongComponentsGraph();
        dagIndex = new int[size];
        // after this, componentId == dag.size
        dag.idToIndex(0);
        // Marking index 0 as not a root keeps isRoot false for any vertex whose dagIndex is still
        // 0.
        dag.isNotRoot.set(0);
        for (int i = 0; i < size; i++)
        {
            if (deleted.get(i)) continue;
            int neighbors = edges.get(i);
            int q = dag.idToIndex(component[i]);
            dagIndex[i] = q;
            // Each component sums its members' sizes in vertexSizes and counts its members in
            // dagSizes.
            dag.vertexSizes.put(q, dag.vertexSizes.get(q) + vertexSizes.get(i));
            dag.dagSizes.put(q, dag.dagSizes.get(q) + 1);
            if (neighbors == 0) continue;
            IntEnumeration e = TreeBitSet.elements(neighbors);
            while (e.hasMoreElements())
            {
                int j = e.nextInt();
                q = dag.idToIndex(component[j]);
                dagIndex[j] = q;
                // Edges inside one component are dropped, which makes the dag acyclic; the target
                // component of each remaining edge is marked as having an incoming edge.
                if (component[i] != component[j])
                {
                    dag.addEdge(component[i], component[j]);
                    dag.isNotRoot.set(dagIndex[j]);
                }
            }
        }
        for (int i = 1; i < dag.size; i++)
        {
            dag.vertexSizes.put(i, dag.vertexSizes.get(i) -1);
            // Components with no incoming edge hang from vertex 0, so a search from 0 reaches the
            // whole dag.
            if (!dag.isNotRoot.get(i)) dag.addEdgeByIndex(0,i);
        }
        dag.complete();

        log("end findStrongComponents");

        return dag;
    }

    int dagIdToId(int dagId) { return dagIdToIds(dagId)[0]; }

    /**
     * Scans every vertex index, skipping deleted ones, and collects the ids whose component
     * matches dagId.
     */
    int[] dagIdToIds(int dagId)
    {
        IntegerArray a = new IntegerArray();
        int q = dag.idToIndex(dagId);
        for (int i = 0; i < size; i++)
        {
            if (deleted.get(i) || dagIndex[i] != q) continue;
            a.add(vertexIds.get(i));
        }
        return a.toArray();
    }

    /**
     * True when no edge from another component enters x's component.
     */
    boolean isRoot(int x) { return !dag.isNotRoot.get(dagIndex[x]); }

    public void print(PrintClient pc)
    {
        complete();
        log("begin analysis");
        this.client = pc;
        log("number of vertexes = " + vertexIds.size());
        // Components and closure are rebuilt each round, so every round sees the graph as left by
        // the previous deleteTree.
        for (int i = 0; i < maxroots; i++)
        {
            int maxReach = 0;
            int maxReachId = 0;
            if (i > 0) System.out.println("");
            System.out.println("*** doing root " + i + " ***");
            System.out.println("");
            dag = findStrongComponents();
            dag.transitiveClosure();
            reach = new int[size];
            for (int j = 0; j < size; j++) reach[j] = dag.reach[dagIndex[j]];
            dag = null;
            log("after trans closure");
            // The strict comparison keeps the lowest index on ties; a maximum of 0 ends the rounds
            // early.
            for (int j = 0; j < vertexIds.size(); j++)
            {
                int r = reach[j];
                if (r > maxReach)
                {
                    maxReachId = j;
                    maxReach = r;
                }
            }
            if (maxReach == 0)
            {
                log("no more roots!");
                return;
            }
            int id = vertexIds.get(maxReachId);
            log("max reach = " + maxReach + " for vertex " + hex(id) + " " + client.getName(id));
            printTree(maxReachId);
            deleteTree(maxReachId);
        }
    }

    public void print(PrintClient pc, int id)
    {
        complete();
        this.client = pc;
        log("number of vertexes = " + vertexIds.size());
        dag = findStrongComponents();
        dag.transitiveClosure();
        reach = new int[size];
        for (int j = 0; j < size; j++) reach[j] = dag.reach[dagIndex[j]];
        dag = null;
        printTree(idToIndex(id));
    }

    public Vertex[] getRoots()
    {
        complete();
        dag = findStrongComponents();
        dag.transitiveClosure();
        reach = new int[size];
        for (int j = 0; j < size; j++) reach[j] = dag.reach[dagIndex[j]];
        Vector v = new Vector();
        for (int i = 1; i < size; i++)
        {
            if (isRoot(i)) v.add(new Vertex(this, i));
        }
        dag = null;
        return (Vertex[]) v.toArray(new Vertex[0]);
    }

    public void printDomTree(PrintClient client)
    {
        log("begin analysis");
        complete();
        this.client = client;
        findStrongComponents();
        log("after find strong components");
        // Linking every root to index 0 makes all vertices reachable from 0, which findDominators
        // requires.
        for (int i = 1; i < size; i++)
        {
            if (!isRoot(i)) continue;
            addEdgeByIndex(0,i);
        }
        ReachabilityGraph dt = findDominators();
        // Deleting vertex 0 of the dominator tree leaves its children with no incoming edge, so
        // print treats each top-level dominator as a separate root.
        dt.deleted.set(0);
        dt.print(client);
    }
}
