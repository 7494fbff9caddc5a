/*
 * Computes a reach value for every vertex: how many vertices lie below it, or, when sizes matter,
 * the total of their vertex sizes. Searches start only from indexes not flagged in isNotRoot.
 * transitiveClosure chooses between two methods by property: the fast one gathers each vertex's
 * descendant set as a TreeBitSet in post-order and then measures it, while the slow one counts the
 * nodes entered during a fresh depth-first search from each root. Both methods fill reach with one
 * entry per index.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntPairEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;

import java.util.BitSet;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Graph of strong components that computes the reachability of each
 * component.
 **/
public final class StrongComponentsGraph extends SimpleGraph 
{
    IntegerArray dagSizes = new IntegerArray();
    /**
     * Result of transitiveClosure, indexed by vertex index and replaced on each run.
     */
    int[] reach;
    PrintClient client;

    /**
     * Indexes set here are not used as search starting points by either closure method.
     */
    BitSet isNotRoot = new BitSet();

    /**
     * With exact or sizeMatters set, reach sums vertexSizes instead of counting vertices.
     */
    boolean exact=false;
    boolean uselessmemory=false;

    public StrongComponentsGraph()
    {
        exact = SvcdumpProperties.getBooleanProperty("findroots.exact", false);
        uselessmemory = SvcdumpProperties.getBooleanProperty("findroots.uselessmemory", false);
    }

    String className()
    {
        return "StrongComponentsGraph";
    }

    /**
     * Adds a dagSizes entry to each new slot so that array stays parallel to the other per-index
     * arrays.
     */
    void createSlot()
    {
        super.createSlot();
        dagSizes.add(0);
    }

    void transitiveClosureFast()
    {
        // transform the dag to a tree to calculate reachability
        Visitor visitor = new Visitor()
        {
            // tc[i] gathers the descendant indexes of i and does not include i itself.
            int[] tc = new int[size];
            boolean ignoreDownEdges() {return true;}
            void visitChild(int source, int destination, boolean newVisit, int depth)
            {
                tc[source] = TreeBitSet.set(tc[source], destination);
            } 
            // In a DAG the destination has already exited by this point, either in this tree or an
            // earlier one, so its finished set can be merged; a zero handle means there is nothing
            // to merge.
            void visitChildAtExit(int source, int destination)
            {
                // if the dag of the descendant is already calculated, copy it
                if (tc[destination]!=0)
                {
                    tc[source] = TreeBitSet.or(tc[source], tc[destination]);
                }
            }
            void exitNode(int node) 
            {
                tc[node] = TreeBitSet.close(tc[node]);
            }
            Object result() {return tc;}
        };

        // only start searches from root vertices
        BitSet visited = new BitSet();
        Stack iterators = new Stack();
        IntegerStack path = new IntegerStack();

        visitor.init();

        // visited is shared across roots, so a vertex reachable from several roots is searched
        // once, and its set reaches later parents through visitChildAtExit.
        for (int i=0; i<size; i++)
        {
            if (!isNotRoot.get(i))
            {
                dfs(visitor, iterators, path, visited, i);
            }
        }

        int[] tc = (int[]) visitor.result();

        log("calculate reachability");

        reach = new int[size];
        WeakHashMap intervalCache = new WeakHashMap();
        long hits=0;
        long misses=0;

        for (int i=0; i<size; i++)
        {
            // A vertex with an empty set keeps reach 0.
            if (tc[i]!=0)
            {
                if (exact || sizeMatters)
                {
                    // Each pair packs an interval of consecutive indexes, with min in the high 32
                    // bits and max in the low 32 bits; reach adds the vertexSizes of every index
                    // in that interval.
                    for (IntPairEnumeration e=TreeBitSet.intPairs(tc[i]); e.hasMoreElements(); )
                    {
                        long intervalField = e.nextIntPair();
                        int min = (int)(intervalField>>32);
                        int max = (int)intervalField;

                        Base.Assert(max>=min);

                        // Example: interval 5..12 has max 12 < 15, so its sizes are summed
                        // directly and misses grows by 8, while wider intervals go through
                        // intervalCache keyed by the packed long; this local size shadows the
                        // vertex count field.
                        if (max<min+10)  // skip the cache if the range is too small
                        {
                            int size=0;

                            for (int x=min; x<=max; x++)
                            {
                                size += vertexSizes.get(x);
                            }

                            reach[i]+=size;
                            misses+=(max - min)+1;
                        }
                        else 
                        {
                            Long hIntervalField = new Long(intervalField);
                            Integer hIntervalSize = (Integer)intervalCache.get(hIntervalField);

                            if (hIntervalSize==null)
                            {
                                int size=0;

                                for (int x=min; x<=max; x++)
                                {
                                    size += vertexSizes.get(x);
                                }

                                hIntervalSize = new Integer(size);
                                intervalCache.put(hIntervalField, hIntervalSize);
                                misses+=(max - min)+1;
                            } 
                            else 
                            {
                                hits+=(max - min)+1;
                            }

                            reach[i]+=hIntervalSize.intValue();
                        }
                    }
                } 
                else 
                {
                    // Otherwise reach is the number of descendant indexes.
                    reach[i] = TreeBitSet.numberOfElements(tc[i]);
                }
            }
        }

        // Every set is released once reach is filled, so tc must not be used after this loop.
        for (int i=0; i<size; i++)
        {
            TreeBitSet.free(tc[i]);
        }
    }

    /**
     * Runs one depth-first search with fresh visited state per root; the root's reach is the total
     * entered, and each non-root first stores the total at entry, then turns it into the amount
     * entered while it was open. Example: for A to B to C with each counted as 1, A moves r from 0
     * to 1, B records 1, C records 2 and r ends at 3; C exits with 3-2=1, B with 3-1=2, and A gets
     * 3.
     */
    void transitiveClosureSlow()
    {
        reach = new int[size];

        for (int i=0; i<size; i++)
        {
            if (!isNotRoot.get(i))
            {
                Integer r = (Integer)dfs(new Visitor()
                        {
                            int r=0;

                            void enterNode(int node, int depth)
                            {
                                if (isNotRoot.get(node))
                                {
                                    reach[node] = r;
                                }

                                if (exact || sizeMatters)
                                {
                                    r += vertexSizes.get(node);
                                }
                                else 
                                {
                                    r++;
                                }
                            }

                            void exitNode(int node)
                            {
                                if (isNotRoot.get(node))
                                {
                                    reach[node] = r - reach[node];
                                }
                            }

                            Object result()
                            {
                                return new Integer(r);
                            }
                        }, i);

                reach[i] = r.intValue();
            }
        }
    }

    void transitiveClosure()
    {
        log("begin transitiveClosure");

        if (uselessmemory)
        {
            transitiveClosureSlow();
        }
        else 
        {
            transitiveClosureFast();
        }

        log("end transitiveClosure");
    }
}
