package com.ibm.jvm.findroots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NewGraphTest {

	/** The self-test's run (main makes 1000 of them) on its random graph: 3636 strong components (counted apart), a dag vertex each beside the pseudo root. */
	@Test
	void strongComponentRuns() {
		// The +1 is the pseudo root the component graph holds beside one dag vertex per strong
		// component.
		assertEquals(3636 + 1, NewGraph.random(17, 10000, 20000).findStrongComponents().size);
	}

	static final String[] NAMES = {"a", "b", "c", "d", "e", "f", "g", "h"};

	/**
	 * getName indexes NAMES by id directly, so ids must stay in 0..7.
	 */
	static final PrintClient NAMED = new PrintClient() {
		public String getName(int id) {
			return NAMES[id];
		}
	};

	// a -> b -> c -> b, c -> d, e -> d, f <-> g, h alone
	static final int[][] EDGES = {{0, 1}, {1, 2}, {2, 1}, {2, 3}, {4, 3}, {5, 6}, {6, 5}};

	static NewGraph newGraph() {
		NewGraph g = new NewGraph();
		for (int i = 0; i < NAMES.length; i++) {
			g.addVertex(i, 0);
		}
		for (int[] e : EDGES) {
			g.addEdge(e[0], e[1]);
		}
		// complete must run after the last addEdge and before any search.
		g.complete();
		return g;
	}

	int component(NewGraph g, int id) {
		// dagIndex is indexed by vertex index, not id, so ids go through idToIndex first.
		return g.dagIndex[g.idToIndex(id)];
	}

	@Test
	void strongComponentsAndRoots() {
		NewGraph g = newGraph();
		g.findStrongComponents();
		assertEquals(component(g, 1), component(g, 2));
		assertEquals(component(g, 5), component(g, 6));
		assertNotEquals(component(g, 0), component(g, 1));
		assertNotEquals(component(g, 2), component(g, 3));
		// roots: a, e, the cycle f g that nothing enters and h; not b, c or d
		for (int id : new int[] {0, 4, 5, 6, 7}) {
			assertTrue(g.isRoot(g.idToIndex(id)), NAMES[id]);
		}
		for (int id : new int[] {1, 2, 3}) {
			assertFalse(g.isRoot(g.idToIndex(id)), NAMES[id]);
		}
	}

	@Test
	void reachabilityCountsComponentsBelowAVertex() {
		NewGraph g = newGraph();
		g.prune = 0;
		g.maxroots = 1;
		String s = GraphTest.out(() -> g.print(NAMED));
		// a reaches the components {b c} and {d}
		assertTrue(s.contains("max reach = 2 for vertex 0 a"), s);
		// Each level indents three spaces; b is reached again from c and printed only as already
		// visited.
		assertTrue(s.contains("\n2 0x0 a\n   1 0x1 b\n      1 0x2 c\n         1 0x1 b (already visited)\n"), s);
		// the printed tree is taken out, so the next search no longer counts it
		assertEquals(0, g.reachFrom(0));
	}

	@Test
	void olderGraphClassesFindTheSameTree() {
		// ReachabilityGraph reads its limits from these system properties; they are cleared in
		// finally so no other test sees them.
		System.setProperty("findroots.prune", "0");
		System.setProperty("findroots.maxroots", "1");
		try {
			ReachabilityGraph g = new ReachabilityGraph();
			for (int i = 0; i < NAMES.length; i++) {
				g.addVertex(i, 0);
			}
			for (int[] e : EDGES) {
				g.addEdge(e[0], e[1]);
			}
			String s = GraphTest.out(() -> g.print(NAMED));
			assertTrue(s.contains("\n2 0x0 a\n   1 0x1 b\n      1 0x2 c\n         1 0x1 b (already visited)\n"), s);
		} finally {
			System.clearProperty("findroots.prune");
			System.clearProperty("findroots.maxroots");
		}
	}

	@Test
	void getRootsGivesTheRootsAndEachVertexsReach() {
		NewGraph g = newGraph();
		// e, f, g and h; index 0 (a here) is skipped
		assertEquals(4, g.getRoots().length);
		// a reaches {b c} and {d}, b the component {d}, e only d
		assertEquals(2, g.reach[g.idToIndex(0)]);
		// b's own component {b c} is not counted, only {d} below it.
		assertEquals(1, g.reach[g.idToIndex(1)]);
		assertEquals(1, g.reach[g.idToIndex(4)]);
	}
}
