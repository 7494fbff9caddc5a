package com.ibm.jvm.findroots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.svcdump.SvcDumpMaker;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindRootsTest {
	@TempDir
	Path dir;

	/**
	 * Runs FindRoots.main with its output captured; checked exceptions are wrapped because a
	 * Runnable cannot throw them.
	 */
	static String findRoots(String... args) {
		return GraphTest.out(() -> {
			try {
				FindRoots.main(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void digraph() throws Exception {
		// the form NewGraph prints; b <-> c is one strong component, f <-> g one that nothing enters
		Path file = dir.resolve("g.digraph");
		// Ids are given in order of first appearance, so a=0x1 through g=0x7; no statement of
		// vertex h is written.
		Files.write(file, ("digraph G {\n    a -> b;\n    b -> c;\n    c -> b;\n    c -> d;\n"
				+ "    e -> d;\n    f -> g -> f;\n}\n").getBytes());
		String s = findRoots("-prune=0", "-roots=3", file.toString());
		assertTrue(s.contains("number of roots = 3\nok\n"), s);
		// a reaches b, c and d, giving 3, and the b <-> c cycle counts c once; roots 1 and 2 add 1
		// (g) and 0, so the totals read 3, 4, 4.
		assertTrue(s.contains("*** root 0 (running total 3) ***\n\n3 0x1 a \n"
				.replace(" \n", "\n") + "    2 0x2 b\n        2 0x3 c\n            0 0x4 d\n"), s);
		assertTrue(s.contains("*** root 1 (running total 4) ***\n\n1 0x6 f\n    1 0x7 g\n"), s);
		assertTrue(s.contains("*** root 2 (running total 4) ***\n\n0 0x5 e\n"), s);
	}

	// run in a JVM of its own: dumps that JVM's live heap to the file given
	public static void main(String[] args) throws Exception {
		// HotSpot refuses to dump to a file that already exists; live=true writes only objects
		// still reachable.
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
	}

	@Test
	void jdkHeapDump() throws Exception {
		File hprof = dir.resolve("small.hprof").toFile();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child JVM loads this class from the same classes directory, so main here runs there.
		String classes = new File(FindRootsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// A 16 MB serial-collector heap keeps the dump small enough to read quickly.
		Process p = new ProcessBuilder(java, "-Xmx16m", "-XX:+UseSerialGC", "-cp", classes,
				FindRootsTest.class.getName(), hprof.getPath()).inheritIO().start();
		// The dump is complete only once the child has exited with 0.
		assertEquals(0, p.waitFor());

		String s = findRoots("-roots=2", hprof.getPath());
		// An id size of 8 means a 64-bit JVM wrote the dump; on any other the match fails.
		Matcher read = Pattern.compile("read (\\d+) objects from .*, id size 8\n").matcher(s);
		assertTrue(read.find(), s);
		int objects = Integer.parseInt(read.group(1));
		assertTrue(objects > 1000, s);
		// the largest root holds most of the heap: the system class loader's classes and their statics
		Matcher root = Pattern.compile("\\*\\*\\* root 0 \\(running total (\\d+)\\) \\*\\*\\*\n\n\\d+ 0x[0-9a-f]+ \\S+\n").matcher(s);
		assertTrue(root.find(), s);
		// Over a quarter of all objects must hang under the first root.
		assertTrue(Integer.parseInt(root.group(1)) > objects / 4, s);
		assertTrue(s.contains(" java/lang/ClassLoader\n"), s);
		assertTrue(s.contains(" array of java/util/concurrent/ConcurrentHashMap$Node\n"), s);
	}

	/**
	 * A text heap dump: 0x40 (class C) -> 0x10 (A) -> array 0x20 -> prim 0x30, and the array
	 * refers back to 0x10.
	 */
	static final String HEAPDUMP = "0x40 cls 0 C 0x10\n0x10 obj 16 A 0x20 0x0\n0x20 arr 24 java/lang/Object 0x30 0x10\n0x30 prim 4 5\n";
	/**
	 * C reaches three objects; A and the array reach each other and 0x30, so each counts 2.
	 */
	static final String TREE = "3 0x40 C\n    2 0x10 A\n        2 0x20 array of java/lang/Object\n"
			+ "            0 0x30 array of type 5 and size 4\n";

	@Test
	void textHeapDumpAndJavadump() throws Exception {
		Path heapdump = dir.resolve("heapdump.txt");
		Files.write(heapdump, ("// heap dump\n" + HEAPDUMP).getBytes());
		String s = findRoots("-prune=0", "-roots=1", heapdump.toString());
		assertTrue(s.contains(TREE), s);

		// a javadump in EBCDIC, whose "***" FindRoots sees as three backslashes; its own lines are passed over
		Path javadump = dir.resolve("javadump.txt");
		// Cp1047 is an EBCDIC code page, so the whole file, heap dump lines included, is written
		// in EBCDIC.
		Files.write(javadump, ("*** javadump\nTHREADS\n" + HEAPDUMP).getBytes("Cp1047"));
		s = findRoots("-prune=0", "-roots=1", javadump.toString());
		assertTrue(s.contains(TREE), s);
	}

	@Test
	void madeSvcDump() throws Exception {
		String dump = dir.resolve("made.dmp").toString();
		SvcDumpMaker.main(new String[] {dump});
		String s = findRoots("-prune=0", "-roots=1", "-printstrings", dump);
		// the Node class (a java/lang/Class object) holds node 1 in a static; nodes 1 and 2 refer to each other
		assertTrue(s.contains("\n3 0x1c00100 java/lang/Class\n"), s);
		assertTrue(s.contains("\n    2 0x2000004 com/example/Node\n        2 0x200001c com/example/Node\n"
				+ "        0 0x2000034 array of char: hello\n"), s);
	}
}
