/*
 * Stores a directed graph whose vertices are external int ids mapped to dense internal indexes,
 * with each vertex's outgoing edges kept as a TreeBitSet handle in edges and, optionally, its
 * parent set in parents. Building goes through idToIndex, which creates a slot the first time it
 * sees an id. complete() then fixes the mapping so that vertexIds becomes an index-to-id table and
 * no new vertices can be created. Traversal uses an iterative depth-first search that drives a
 * Visitor through enter, child, exit-replay and exit callbacks while skipping indexes in deleted.
 * freeze and unfreeze keep serialized objects in temporary files between uses.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SortedIntEnumeration;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;
import com.ibm.jvm.util.html.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;

/**
 * Implements a simple directed graph
 **/
public class SimpleGraph extends Base
{
    /**
     * Before complete(), holds the ids already flushed from indexCache, kept sorted by flushCache
     * with vertexIndexes as the parallel index column; after complete(), entry i is the id of
     * index i.
     */
    IntegerArray vertexIds   = new IntegerArray();

    /**
     * Parallel to vertexIds during building, so a position found there maps to its index;
     * complete() sets it to null, and idToIndex later rebuilds it as the parallel column of
     * orderedVertexIds.
     */
    IntegerArray vertexIndexes   = new IntegerArray();

    // Store the size of each vertex (object)
    IntegerArray vertexSizes = new IntegerArray();

    /**
     * Sorted copy of the ids, built lazily by the first idToIndex call after complete(), so ids
     * can still be looked up once vertexIds is in index order.
     */
    IntegerArray orderedVertexIds;
    /**
     * One TreeBitSet handle per index, holding the child indexes; a zero handle means no children,
     * as elements() shows.
     */
    Edges edges = new Edges();
    /**
     * Maps ids first seen since the last flush to their new index; flushed into the arrays at
     * 500000 entries and at complete().
     */
    HashMap indexCache;
    /**
     * Number of vertex slots created, which equals flushed plus cached ids and so is also the next
     * free index.
     */
    int size=0;
    /**
     * Indexes removed by deleteTree; dfs neither enters nor reports them.
     */
    BitSet deleted = new BitSet();

    // used for doing cheap id->index caching below
    int lowestId = Integer.MAX_VALUE;
    int highestId = 0;

    /**
     * Must be set through setRecordParents before any vertex is created, since createSlot only
     * grows parents while this is true.
     */
    boolean recordParents=false;
    Edges parents;

    /**
     * Once true, idToIndex stops creating slots and vertexIds is read as an index-to-id table.
     */
    boolean complete=false;

    /**
     * When false, addVertex ignores the given size and each vertex keeps the size 1 from
     * createSlot unless addToVertex adds to it.
     */
    boolean sizeMatters=false;

    Document doc=new Document();
    /**
     * Holds the indexes passed to addVertex; it stays null until the first such call, and while it
     * is null complete() skips its check.
     */
    BitSet isValid; 

    public SimpleGraph()
    {
        doc.setPlainText(! SvcdumpProperties.getBooleanProperty("svcdump.output.html", false));
        sizeMatters = SvcdumpProperties.getBooleanProperty("findroots.sizematters", false);
    }

    /**
     * Adds the reverse of every edge to the given graph, turning each child index back into an id
     * through the completed vertexIds, then completes the result; vertices with no edges in either
     * direction never appear in it.
     */
    public SimpleGraph inverse(SimpleGraph inverted)
    {
        complete();

        for (int x=0; x<size; x++)
        {
            int y = vertexIds.get(x);
            for (IntEnumeration e=TreeBitSet.elements(edges.get(x)); e.hasMoreElements();)
            {
                inverted.addEdge(vertexIds.get(e.nextInt()), y);
            }
        }

        inverted.complete();
        return inverted;
    }

    /**
     * Maps each freeze key to the temporary file holding its serialized object.
     */
    HashMap frozenObjects = new HashMap();

    String className()
    {
        return "SimpleGraph";
    }

    /**
     * Looks up the index of id rec and wraps its child bitset so callers receive ids rather than
     * indexes; the mapping back through vertexIds is index-to-id once complete() has run.
     */
    public IntEnumeration getChildren(int rec)
    {
        int x = idToIndex(rec);
        Base.Assert(x >= 0);

        IntEnumeration ie = TreeBitSet.elements(edges.get(x));

        class WrapIntEnumeration implements IntEnumeration
        {
            IntEnumeration e;

            WrapIntEnumeration(IntEnumeration e_) {e = e_;}

            public boolean hasMoreElements() {return e.hasMoreElements();}
            public Object nextElement() {return new Integer(nextInt());}
            public int nextInt()
            {
                int id = e.nextInt();
                int result = vertexIds.get(id);      
                return result;
            }
            public void reset(){e.reset();}
        }

        return new WrapIntEnumeration(ie);
    }

    /**
     * Serializes the object to a new temporary file and records the file under key, replacing any
     * earlier entry for that key; any failure, such as a non-serializable object, surfaces as an
     * Error.
     */
    void freeze(Object toFreeze, String key)
    {
        log("freeze " + key);

        try
        {
            File f = File.createTempFile("tmp", ".freeze");

            FileOutputStream fos = new FileOutputStream(f);
            ObjectOutputStream o = new ObjectOutputStream(fos);

            o.writeObject(toFreeze);
            o.close();

            frozenObjects.put(key, f);
            log("freeze " + key + " complete");
        }
        catch(Exception e)
        {
            throw new Error("Error freezing object: " + e);        
        }
    }

    /**
     * Reads back the object frozen under key, then forgets the key and deletes the file, so each
     * freeze can be unfrozen once; an unknown key yields a null File and ends in an Error.
     */
    Object unfreeze(String key)
    {
        log("unfreeze " + key);

        try
        {
            Object toReturn=null;

            File f = (File)frozenObjects.get(key);

            FileInputStream fis=new FileInputStream(f);
            ObjectInputStream i=new ObjectInputStream(fis);
            toReturn = i.readObject();

            i.close();

            frozenObjects.remove(key);
            f.delete();

            log("unfreeze " + key + " complete");
            return toReturn;
        }
        catch(Exception e)
        {
            throw new Error("Error unfreezing object: " + e);
        }
    }

    /** add an edge from x to y **/
    void addEdgeByIndex(int x, int y)
    {
        edges.put(x, TreeBitSet.set(edges.get(x), y));
    }

    /** add an edge from x to y **/
    public void addEdge(int x, int y)
    {
        // Both ends are resolved through idToIndex, so an unseen id becomes a new vertex of size 1
        // that is not marked valid.
        x = idToIndex(x);
        y = idToIndex(y);

        edges.put(x, TreeBitSet.set(edges.get(x), y));
    }

    /**
     * Moves every cached id/index pair into vertexIds and vertexIndexes and re-sorts vertexIds,
     * carrying vertexIndexes along, so the hinted scan in idToIndex can find them.
     */
    void flushCache()
    {
        if (indexCache==null)
        {
            return;
        }

        Integer[] ids = (Integer[]) indexCache.keySet().toArray(new Integer[0]);

        for (int x=0; x<ids.length; x++)
        {
            Integer index = (Integer)indexCache.get(ids[x]);
            vertexIndexes.add(index.intValue());
            vertexIds.add(ids[x].intValue());
        }

        vertexIds.sort(vertexIndexes);
        indexCache=null;
    } 

    void complete()
    {
        if (!complete)
        {
            flushCache();
            // Reordering by index, with vertexIds carried along, leaves vertexIds as an
            // index-to-id table because indexes run densely from 0 to size-1; after that the index
            // column is dropped.
            vertexIndexes.sort(vertexIds);
            vertexIndexes = null;

            // Any index created only as an edge end, never through addVertex, is reported here.
            if (isValid!=null)
            {
                for (int i=0; i<size; i++)
                {
                    if (!isValid.get(i))
                    {
                        System.out.println("warning: found invalid ref 0x" + hex(vertexIds.get(i)));
                    }
                }
            }

            complete=true;
        }
    }

    void createSlot()
    {
        edges.add(0);
        if (recordParents)
        {
            parents.add(0);
        }

        vertexSizes.add(1);
    }

    /** 
     * Converts an id to an internal (int) index used by the underlying arrays,
     * creating a new index slot for ids that have not been seen before.
     **/
    public int idToIndex(int id)
    {
        // After completion, ids are found through a sorted copy of vertexIds whose parallel column
        // holds each id's index, built once on first use; no new slot is created in this branch.
        if (complete)
        {
            if (orderedVertexIds==null)
            {
                orderedVertexIds = new IntegerArray();
                vertexIndexes = new IntegerArray();

                for (int x=0; x<vertexIds.size(); x++)
                {
                    orderedVertexIds.add(vertexIds.get(x));
                    vertexIndexes.add(x);
                }

                orderedVertexIds.sort(vertexIndexes);
            }

            int index = orderedVertexIds.indexOf(id);
            if (index==-1)
            {
                System.out.println("warning! could not find id " + hex(id));
            }

            return vertexIndexes.get(index);
        }

        // estimate where the id should be, as a starting hint for the scan
        int start=-1;
        if (size>0)
        {
            // Example: with lowestId 100, highestId 300 and size 50, id 200 gives (100/200)*50 =
            // 25 as the starting position.
            start = (int)( (((float)id - lowestId)/((float)highestId - lowestId)) * size);
        }

        // Finds the position in the flushed, sorted ids, which vertexIndexes turns into the index
        // further down; ids still only in indexCache are not in vertexIds and are found through
        // the cache instead.
        int result  = vertexIds.indexOf(id, start);

        if (result==-1)
        {
            // hmm, this id didn't exist, so lets create a new index slot for it.
            Integer hIndex = new Integer(id);
            if (indexCache==null)
            {
                indexCache = new HashMap();
            }

            Integer index = (Integer)indexCache.get(hIndex);
            if (index==null)
            {
                // we need to create an index for this id
                createSlot();
                // Flushed plus cached ids equal the slots made before this one, so the new index
                // is the next dense value; for example, 3 flushed and 2 cached give index 5.
                result =  vertexIds.size() + indexCache.size();
                index = new Integer(result);
                indexCache.put(hIndex, index);

                // Flushing bounds the HashMap; flushed ids are then found by the scan of
                // vertexIds.
                if (indexCache.size()==500000)
                {
                    flushCache();
                }

                if (id < lowestId)
                {
                    lowestId = id;
                } else if (id > highestId)
                {
                    highestId = id;
                }

                size++;
            }

            else 
            {
                // we've already seen this index...
                result = index.intValue();
            }

        } else {
            // the id exists
            result = vertexIndexes.get(result);
        }

        return result;
    }

    /**
     * Replaces parents with an empty Edges on each call; call it before any vertex exists so every
     * index receives a parents slot.
     */
    public void setRecordParents(boolean record)
    {
        recordParents=record;
        parents=new Edges();
    }

    /**
     * Completes the graph, then returns the ids of every vertex recorded as a parent of id node by
     * addVertex; edges added with addEdge leave no parent entry.
     */
    public int[] getParents(int node)
    {
        Base.Assert(recordParents);
        complete();

        int index = idToIndex(node);
        int iparents = parents.get(index);

        int[] result = new int[TreeBitSet.numberOfElements(iparents)];
        int x=0;

        for (IntEnumeration e=TreeBitSet.elements(iparents); e.hasMoreElements(); x++)
        {
            result[x] = vertexIds.get(e.nextInt());
        }

        return result;
    }

    /**
     * Marks each vertex whose parent set is empty by writing -1 as its id in vertexIds and returns
     * how many were marked; their edges are left in place.
     */
    public int pruneLeaves()
    {
        Base.Assert(recordParents);
        complete();

        int pruned=0;

        for (int x=0; x<size; x++)
        {
            int ipar = parents.get(x);
            int parlen = TreeBitSet.numberOfElements(ipar);

            if (parlen==0)
            {
                for (IntEnumeration e=TreeBitSet.elements(ipar); e.hasMoreElements(); )
                { 
                    e.nextInt();
                }

                parents.put(x, 0);
                vertexIds.put(x, -1);

                pruned++;
            }
        }

        return pruned;
    }

    /**
     * Records that index i was defined through addVertex, for the check in complete().
     */
    void setValid(int i)
    {
        if (isValid==null)
        {
            isValid=new BitSet();
        }

        isValid.set(i);
    }

    /**
     * Adds toAdd to the stored size of the vertex with id toParent, creating that vertex with size
     * 1 first if its id is unseen.
     */
    public void addToVertex(int toParent, int toAdd) {
        int index = idToIndex(toParent);
        vertexSizes.put(index, vertexSizes.get(index) + toAdd);
    }

    /**
     * Adds the specified vertex with no leaves.
     */
    public void addVertex(int id, int size)
    {
        int index = idToIndex(id);

        if(sizeMatters)  {
            vertexSizes.put(index, size);
        }

        setValid(index);
    }

    /**
     * Finds or creates the vertex, then ORs each leaf index into its existing child set, so
     * repeated calls accumulate and duplicate leaves collapse; when parents are recorded, each
     * leaf also gains this vertex as a parent.
     */
    public void addVertex(int id, int[] leaves, int size)
    {
        int i = idToIndex(id);

        if(sizeMatters)
        {
            vertexSizes.put(i, size); 
        }

        int to = edges.get(i);

        for (int x=0; x<leaves.length; x++)
        {
            int leaf = idToIndex(leaves[x]);
            to = TreeBitSet.set(to, leaf);

            if (recordParents)
            {
                int from = parents.get(leaf);
                from = TreeBitSet.set(from, i);
                parents.put(leaf, from);
            }
        }

        edges.put(i, to);
        setValid(i);
    }

    /**
     * root is an index; each non-deleted index reachable from it is added to deleted as the search
     * exits it, so later searches skip the whole subtree, including indexes that are also
     * reachable from elsewhere.
     */
    public void deleteTree(int root)
    {
        dfs(
                new Visitor()
                {
                    void exitNode(int id)
                    {
                        deleted.set(id);
                    }
                },
                root
            );
    }

    /**
     * Starts a search from every index in turn with one shared visited set, so each non-deleted
     * index is entered once across all trees, and later trees see earlier ones only through
     * visitChild with newVisit false.
     */
    Object dfs(Visitor v)
    {
        BitSet visited=new BitSet();
        Stack iterators = new Stack();
        IntegerStack path = new IntegerStack();

        v.init();

        for (int x=0; x<size; x++)
        {
            dfs(v, iterators, path, visited, x);
        }

        return v.result();
    }

    /**
     * Searches from one index with fresh state; the three-argument form lets callers share a
     * visited set across searches.
     */
    Object dfs(Visitor v, int root)
    {
        return dfs(v, root, new BitSet());
    }

    Object dfs(Visitor v, int root, BitSet visited)
    {
        Stack iterators = new Stack();
        IntegerStack path = new IntegerStack();
        v.init();
        return dfs(v, iterators, path, visited, root);
    }

    /**
     * Iterative depth-first search: path and iterators are parallel stacks of open nodes and their
     * remaining children, and a node exits only when its iterator is null, exhausted, or stopped
     * by continueSearch.
     */
    Object dfs(Visitor v, Stack iterators, IntegerStack path, BitSet visited, int root)
    {
        // A root that is already visited or deleted adds nothing, and the visitor's current result
        // is returned.
        if (visited.get(root) || deleted.get(root))
        {
            return v.result();
        }

        IntEnumeration iter = elements(v, root);

        // The depth passed is the path length before the push, so a root on an empty path enters
        // at depth 0 and its children at 1.
        v.enterNode(root, path.depth());

        path.push(root);  
        iterators.push(iter);
        visited.set(root);

        while (path.empty()==false)
        {
            int id = path.peek();
            iter = (IntEnumeration) iterators.peek();
            boolean allDone=true;

            if (iter==null)
            {
                // no children, so the node is done
            }
            else 
            {
                if (v.continueSearch(id, path.depth()) && iter.hasMoreElements())
                {
                    int child = iter.nextInt();

                    if(deleted.get(child))
                    {
                        // continue restarts the loop with the same node still on top, so its next
                        // child is tried and the node does not exit on this step.
                        continue;
                    }

                    allDone=false;
                    boolean newVisit = !visited.get(child);

                    // visitChild sees every edge to a non-deleted child, including edges to
                    // already visited nodes, where newVisit is false.
                    v.visitChild(id, child, newVisit, path.depth());

                    if (newVisit)
                    {
                        visited.set(child);
                        v.enterNode(child, path.depth());

                        IntEnumeration childIter = elements(v, child);

                        path.push(child);
                        iterators.push(childIter);                    
                    }
                } 
                else 
                {
                    // Once the children are exhausted or the visitor stops, the iterator is
                    // rewound and every non-deleted child is reported again; any child entered
                    // from this node has exited by now, so its post-order results are available.
                    iter.reset();

                    while (iter.hasMoreElements())
                    {
                        int child = iter.nextInt();

                        if (deleted.get(child))
                        {
                            continue;
                        }

                        v.visitChildAtExit(id, child);
                    }
                }
            }

            if (allDone)
            {
                v.exitNode(id);

                path.pop();
                iterators.pop();
            }
        }

        return v.result();
    }

    /**
     * Returns null when the index has no children; otherwise returns its child indexes, reordered
     * by SortedIntEnumeration on the visitor's getCount values when v.sort() is true.
     */
    IntEnumeration elements(Visitor v, int x)
    {
        IntEnumeration iter=null;
        int bits = edges.get(x);

        if (bits!=0)
        {
            iter = TreeBitSet.elements(bits);

            if (v.sort())
            {
                SortedIntEnumeration sorted=new SortedIntEnumeration();

                while (iter.hasMoreElements())
                {
                    int id = iter.nextInt();
                    int count = v.getCount(id);
                    sorted.add(id, count);
                }

                sorted.sort();
                iter=sorted;
            }
        }

        return iter;
    }

    /**
     * Builds a test graph with ids 1 to nnodes and nedges edge insertions without self-loops; a
     * repeated pair still counts toward nedges but sets the same bit again.
     */
    static SimpleGraph random(int seed, int nnodes, int nedges)
    {
        Random r = new Random(seed);
        SimpleGraph g = new SimpleGraph();

        for (int x=1; x<=nnodes; x++)
        {
            g.addVertex(x, 0);
        }

        int edgesAdded=0;

        while (edgesAdded<nedges)
        {
            int a = r.nextInt(nnodes) + 1;
            int b = r.nextInt(nnodes) + 1;

            if (a!=b)
            {
                g.addEdge(a, b);
                edgesAdded++;
            }
        }

        return g;
    }
}
