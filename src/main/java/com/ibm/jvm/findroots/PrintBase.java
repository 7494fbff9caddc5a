/*
 * Shared driver for tools that read a heapdump and print reachability trees. start parses options
 * and opens the last argument. It prints the graph settings, then lets Heapdump.parse invoke the
 * dump callbacks. These skip excluded ids and classes, add vertices to the ReachabilityGraph, and
 * record each object's id, name index and kind in three parallel arrays. After parsing, ids is
 * sorted with the other two arrays kept in step and the graph is completed. parseStart, parseEnd
 * and reachability are empty hooks. printTree walks a SimpleGraph depth first and prints each node
 * indented by depth.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Vector;

public class PrintBase extends Base implements HeapdumpListener, PrintClient {
    String className;
    Heapdump dump = new Heapdump();
    
    /**
     * String table filled by stringDump in arrival order. A string's position is the index that
     * getString and the dump callbacks use.
     */
    Vector strings = new Vector();

    ReachabilityGraph graph = new ReachabilityGraph();
    SimpleGraph printGraph;

    /**
     * ids, indexes and types are parallel: position i describes one object. indexes holds a
     * string-table index, or the primitive type code for kind 3.
     */
    IntegerArray ids = new IntegerArray();
    IntegerArray indexes = new IntegerArray(); // index into type table
    IntegerArray types = new IntegerArray();

    IntegerArray excludeObjects = new IntegerArray();
    Vector excludeClasses = new Vector();


    /**
     * Only objects that pass the exclusion checks are counted.
     */
    int totalSize = 0;
    int totalCount = 0;

    String className() {
        return className;
    }

    void start(String[] args, String className) {
        this.className = className;

	if (args.length == 0)
	    usage();

	parseOptions(args);

        BufferedInputStream stream = null;
        String fileName = args[args.length - 1];


        try {
            stream = new BufferedInputStream(new FileInputStream(fileName));
        } catch (Exception e) {
              System.err.println("Could not open: "+fileName);
              usage();
        }

        System.out.println("For more information on FindRoots visit http://docs.example/findroots.html");
        System.out.println("");

        // Echoes the graph settings in effect before parsing starts.
        System.out.println("Properties:");
        System.out.println("findroots.maxroots = "+graph.maxroots);
        System.out.println("findroots.depth = "+graph.maxdepth);
        System.out.println("findroots.prune = "+graph.prune);
        System.out.println("findroots.sizematters = "+graph.sizeMatters);
        System.out.println("findroots.exact = "+graph.exact);
        System.out.println("findroots.uselessmemory = "+graph.uselessmemory);
        System.out.println("");

	parseStart();

        dump.parse(stream, this);

	// Each swap made while sorting ids is applied to indexes and types as well, so every id keeps
	// its own name index and kind for later lookups through ids.indexOf.
	ids.sort(new SortListener() {
	    public void swap(int one, int two) {
		indexes.swap(one, two);
		types.swap(one, two);
	    }
	});

	// The graph is completed before parseEnd runs, so that hook sees the finished graph.
	graph.complete();
	
	parseEnd();
    }

    /**
     * Object ids are parsed as hex, so "-excludeobject 1f" excludes id 31. Any other argument
     * returns false.
     */
    public boolean parseOption(String arg, String value) {
	if ("-excludeobject".equals(arg)) {
	    try {
		int exObj = Integer.parseInt(value, 16);
		excludeObjects.add(exObj);
	    } catch (Exception e) {
		System.err.println(value+" is not a valid number");
		usage();
	    }
	    return true;
	} else if ("-excludeclass".equals(arg)) {
	    excludeClasses.add(value);
	    return true;
        }

	return false;
    }

    void parseStart(){}
    void parseEnd(){}

    String getString(int id) {
	return (String)strings.elementAt(id);
    }

    void addObject(int id, int index, int size, int type) {
	ids.add(id);
	indexes.add(index);
	types.add(type);

	totalSize += size;
	totalCount++;
    }

    /**
     * A linear scan runs for every dumped object, and a message is printed on each match.
     */
    boolean excludeObject(int id) {
	for (int i = 0; i < excludeObjects.size(); i++) {
	    if (excludeObjects.get(i) == id) {
		System.out.println("exclude object match found for "+hex(id));
		return true;
	    }
	}

	return false;
    }

    /**
     * Only objectDump calls this check, and the match is an exact comparison with the class name
     * from the string table.
     */
    boolean excludeClass(int id, String name) {
        for (int i = 0; i < excludeClasses.size(); i++) {
            String excludeClass = (String)excludeClasses.elementAt(i);
            if (excludeClass.equals(name)) {
                System.out.println("exclude class match found for "+hex(id));
                return true;
            }
        }
        return false;
    }

    int maxroots() {
        return graph.maxroots;
    }

    int maxdepth() {
        return graph.maxdepth;
    }

    int prune() {
        return graph.prune;
    }
    
    int reachability(int vertex) {
	return 0;
    }

    /**
     * Each depth level indents by three spaces. A line shows the reachability, then the name, and
     * marks nodes that are shown again without their children.
     */
    void printNode(int node, int depth, boolean printChildren) {
        int id = printGraph.vertexIds.get(node);
	int reachability = reachability(node);

        for (int i = 0; i < depth; i++) {
            System.out.print("   ");
        }
        System.out.println(reachability+" "+getName(id)+(printChildren ? "" : " (already visited)"));
    }
    
    void printTree(SimpleGraph printGraph, final int root) {
        // Stored in the field because printNode reads vertex ids from it. complete must run before
        // the traversal.
        this.printGraph = printGraph;

	printGraph.complete();

	log("begin printTree");
        printNode(root, 0, true);

        printGraph.dfs(new Visitor() {
            int count = 0;
            void visitChild(int parent, int child, boolean printChildren, int depth) {
		// Children below prune are not printed. continueSearch also needs reachability strictly
		// above prune, so a child exactly at prune is printed but not expanded.
		if (reachability(child) < prune()) {
		    return;
		}
                printNode(child, depth, printChildren);
            }

            boolean continueSearch(int child, int depth) {
                return depth < maxdepth() && reachability(child) > prune();
            }

            int getCount(int vertex) {
                return reachability(vertex);
            }

            boolean sort() {
                return true;
            }                

        }, root);

	log("end printTree");
    }

    public void stringDump(String value) {
        strings.add(value);
    }

    // object kinds: 1 instance, 2 class, 3 primitive array, 4 object array

    public void objectDump(int id, int klass, int z, int size, int[] refs) {
	// Excluded objects get neither a vertex nor a table entry, so getName later reports them as an
	// unknown id.
	if (excludeObject(id))
	    return;

        if (excludeClass(id, getString(klass)))
            return;
        
        graph.addVertex(id, refs, size);
	addObject(id, klass, size, 1);
    }

    public void classDump(int id, int name, int z, int size, int[] refs) {
	if (excludeObject(id))
	    return;

        graph.addVertex(id, refs, size);
	addObject(id, name, size, 2);
    }

    public void primitiveArrayDump(int id, int type, int z, int size) {
	if (excludeObject(id))
	    return;

        graph.addVertex(id, size);
	addObject(id, type, size, 3);
    }

    public void objectArrayDump(int id, int klass, int z, int size, int[] refs) {
	if (excludeObject(id))
	    return;

        graph.addVertex(id, refs, size);
	addObject(id, klass, size, 4);
    }

    /**
     * id is a position in the parallel arrays, not an object id. The name index is packed above
     * the 3-bit kind: index 5 with kind 4 gives 44, and getClassName turns 44 back into 5 and 4.
     */
    public int classId(int id) {
	return (indexes.get(id) << 3) | types.get(id);
    }

    public String getClassName(int type) {
	return getName(type >> 3, type & 7);
    }

    public String getName(int id) {
	int typeId = ids.indexOf(id);
	if (typeId == -1) {
	    return "(unknown id "+hex(id)+")";
	}
	return getName(indexes.get(typeId), types.get(typeId));
    }
    
    /**
     * Despite the parameter names, type is the string index or array type code and index is the
     * kind from 1 to 4. For kind 3, type 10 gives "array of int"; any other kind fails the Assert.
     */
    public String getName(int type, int index) {
	switch(index) {
	case 1:
            return getString(type);

	case 2:
            return "class "+getString(type);

	case 3:
            return arrayName[type];

	case 4:
	    return "array of "+getString(type);
        }

        Assert(false);
        return null;
    }

    /**
     * Indexed by the primitive array type code, from 0 to 15.
     */
    String[] arrayName = {
        "unknown array type",
        "primitive array",
        "array of references", 
        "unknown array type", 
        "array of boolean", 
        "array of char", 
        "array of float", 
        "array of double", 
        "array of byte", 
        "array of short", 
        "array of int", 
        "array of long", 
        "unknown array type", 
        "unknown array type", 
        "unknown array type", 
        "unknown array type"
    };
    
}
