package com.ibm.jvm.findroots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GraphTest {

	/**
	 * System.out is restored even when r throws; autoflush sends each println into the buffer.
	 */
	static String out(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	@Test
	void treeSelfTest() {
		// depth 3: vertex 1 with a binary tree of 14 above it and one of 14 below it
		String s = out(() -> Graph.main(new String[] {"3"}));
		// 29 = 14 above + vertex 1 + 14 below.
		assertTrue(s.contains("n = 29"), s);
		assertTrue(s.contains("number of roots = 8"), s);
		// the first top leaf reaches its 2 ancestors, vertex 1 and the 14 below
		assertTrue(s.contains("*** root 0 (running total 17) ***"), s);
		// Each step down drops one count: 17 from the leaf, 14 once at vertex 1, which reaches
		// only the lower tree.
		assertTrue(s.contains("\n17 0xd \n    16 0xa \n        15 0x3 \n            14 0x1 \n"), s);
	}

	@Test
	void randomSelfTestGivesSameAnswerWithAndWithoutOptimization() {
		String opt = out(() -> Graph.main(new String[] {"300", "5", "3"}));
		// The fourth argument "noopt" turns the optimization off; both runs must print the same
		// roots.
		String noopt = out(() -> Graph.main(new String[] {"300", "5", "3", "noopt"}));
		assertEquals(tree(opt), tree(noopt));
		assertTrue(tree(opt).contains("*** root 0"), opt);
	}

	// the printed roots without the timed log lines
	static String tree(String s) {
		StringBuilder b = new StringBuilder();
		for (String l : s.split("\n")) {
			// Only log lines contain ": ", so dropping them leaves the tree, whose timings would
			// differ between runs.
			if (!l.contains(": ")) {
				b.append(l).append('\n');
			}
		}
		return b.toString();
	}

	static Graph graph(int[][] edges) {
		Graph g = new Graph();
		for (int[] e : edges) {
			g.addEdge(e[0], e[1]);
		}
		// resolve must follow the last addEdge before any search or print.
		g.resolve();
		return g;
	}

	@Test
	void reachabilityCountsEachVertexBelowARootOnce() {
		// 1 -> 2 -> 4, 1 -> 3 -> 4, 4 -> 5 -> 4: a diamond over a cycle
		Graph g = graph(new int[][] {{1, 2}, {1, 3}, {2, 4}, {3, 4}, {4, 5}, {5, 4}});
		g.prune = 0;
		g.maxroots = 1;
		String s = out(() -> g.print(null));
		// 4 counts 2, 3, 4 and 5 once each, although 4 is reached along two paths and 5 sits in a
		// cycle with it.
		assertTrue(s.contains("\n4 0x1 \n"), s);
	}

	@Test
	void aTrailingZeroTargetEndsTheEdgeList() {
		// 1 -> 2 (its last target 0 is no object), 3 -> 4
		Graph g = new Graph();
		// The 0 target ends 1's list, so 1 reaches only 2 and bruteReachability gives 1.
		g.addVertex(1, new int[] {2, 0});
		g.addVertex(3, new int[] {4});
		g.addVertex(2);
		g.addVertex(4);
		g.resolve();
		assertEquals(1, g.bruteReachability(1));
	}
}
