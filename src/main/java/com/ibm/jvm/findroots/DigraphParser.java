package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a graph in the form that NewGraph prints,
 *
 *   digraph G {
 *       a -> b;
 *       b -> c -> a;
 *       d;
 *   }
 *
 * into FindRoots: each vertex, named as in the file, becomes an object that refers to the
 * vertices its edges lead to. Vertices are numbered from 1 in the order they first appear.
 * Attribute lists in brackets and "//" comments are passed over.
 */
public class DigraphParser {
	HashMap ids = new HashMap();
	Vector names = new Vector();
	Vector children = new Vector();

	public DigraphParser(FindRoots fr, String fileName) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(fileName)), "UTF-8");
		int open = text.indexOf('{');
		int close = text.lastIndexOf('}');
		// Only the text between the first '{' and the last '}' is read, and "digraph" must come
		// before the '{'.
		if (open < 0 || close < open || text.substring(0, open).indexOf("digraph") < 0) {
			fr.error("not a digraph: " + fileName);
		}

		// Statements end at ';' or a newline, so a statement cannot span lines but several can
		// share one.
		StringTokenizer statements = new StringTokenizer(text.substring(open + 1, close), ";\n");
		while (statements.hasMoreTokens()) {
			String s = statements.nextToken();
			// The comment is cut before the attributes, so a '[' inside a comment is ignored.
			int comment = s.indexOf("//");
			if (comment >= 0) {
				s = s.substring(0, comment);
			}
			int attributes = s.indexOf('[');
			if (attributes >= 0) {
				s = s.substring(0, attributes);
			}
			if (s.trim().length() == 0) {
				continue;
			}
			// A chain adds an edge for each step: "b -> c -> a" gives b->c and c->a.
			String[] path = s.split("->");
			int from = vertex(path[0]);
			for (int i = 1; i < path.length; i++) {
				int to = vertex(path[i]);
				// Vertex numbers start at 1, the lists at 0.
				IntegerArray c = (IntegerArray) children.elementAt(from - 1);
				// A repeated edge is kept only once.
				if (c.indexOf(to) < 0) {
					c.add(to);
				}
				from = to;
			}
		}

		// Every vertex is reported with length 0.
		for (int id = 1; id <= names.size(); id++) {
			fr.instanceDump(id, (String) names.elementAt(id - 1),
					((IntegerArray) children.elementAt(id - 1)).toArray(), 0);
		}
		fr.log("read " + names.size() + " vertices from " + fileName);
	}

	// the number of a vertex name, given to it when it first appears
	int vertex(String name) {
		name = name.trim();
		// Quotes are stripped only when the name has one at both ends; a lone '"' stays.
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		Integer id = (Integer) ids.get(name);
		if (id == null) {
			names.add(name);
			children.add(new IntegerArray());
			id = new Integer(names.size());
			ids.put(name, id);
		}
		return id.intValue();
	}
}
