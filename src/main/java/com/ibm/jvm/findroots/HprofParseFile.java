package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a binary HPROF heap dump ("JAVA PROFILE 1.0.x", as the JDK writes it with
 * jcmd <pid> GC.heap_dump) into FindRoots. The file is read twice: first for the names and the
 * field layout of the classes, then for the objects, whose references are taken from the object
 * fields that the layout marks. Ids that do not fit in 32 bits are object addresses and lose their
 * three alignment bits.
 */
public class HprofParseFile {
	/**
	 * The HPROF basic type code of an object reference.
	 */
	static final int OBJECT = 2;

	FindRoots fr;
	DataInputStream in;
	long position;
	int pass;
	int idSize;
	int shift;
	long maxId;
	int objects;

	HashMap strings = new HashMap(); // string id -> text
	HashMap classNames = new HashMap(); // class id -> name
	HashMap classes = new HashMap(); // class id -> layout

	static class Layout {
		long superId;
		int instanceSize;
		byte[] fieldTypes;
	}

	public HprofParseFile(FindRoots fr, String fileName) throws IOException {
		this.fr = fr;
		read(fileName, 1);
		// Pass 1 has seen every id: if any needs more than 32 bits, all ids drop 3 bits, so
		// 0x700000008 becomes 0xE0000001. Must be set before pass 2 calls toInt.
		shift = (maxId >>> 32) != 0 ? 3 : 0;
		read(fileName, 2);
		fr.log("read " + objects + " objects from " + fileName + ", id size " + idSize);
	}

	void read(String fileName, int pass) throws IOException {
		this.pass = pass;
		in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName), 1 << 16));
		position = 0;
		try {
			StringBuffer header = new StringBuffer();
			// The header text ends at a zero byte.
			for (int c; (c = u1()) != 0; ) {
				header.append((char) c);
			}
			if (!header.toString().startsWith("JAVA PROFILE")) {
				fr.error("not an hprof file: " + fileName);
			}
			idSize = u4();
			skip(8); // time stamp

			// read() returns -1 at the end, so the file can end between records; position is
			// counted by hand here.
			for (int tag; (tag = in.read()) != -1; ) {
				position++;
				u4(); // time
				// The record length is unsigned 32-bit.
				long length = u4() & 0xFFFFFFFFL;
				if (tag == 0x01 && pass == 1) { // UTF8
					long id = id();
					// A UTF8 record is an id followed by the text, which takes the rest of the
					// length.
					byte[] b = new byte[(int) length - idSize];
					in.readFully(b);
					position += b.length;
					strings.put(new Long(id), new String(b, "UTF-8"));
				} else if (tag == 0x02 && pass == 1) { // LOAD CLASS
					u4();
					long classId = id();
					u4();
					// Serial, class id, stack serial, then the name's string id; a name string not
					// yet read gives no name, and className then shows the id in hex.
					classNames.put(new Long(classId), strings.get(new Long(id())));
				} else if (tag == 0x0C || tag == 0x1C) { // HEAP DUMP (SEGMENT)
					// Heap dumps are walked in both passes, up to the end of the record.
					heapDump(position + length, pass);
				} else {
					skip(length);
				}
			}
		} finally {
			in.close();
		}
	}

	void heapDump(long end, int pass) throws IOException {
		while (position < end) {
			int tag = u1();
			switch (tag) {
			case 0xFF: // ROOT UNKNOWN
			case 0x05: // ROOT STICKY CLASS
			case 0x07: // ROOT MONITOR USED
				id();
				break;
			case 0x01: // ROOT JNI GLOBAL
				id();
				id();
				break;
			case 0x04: // ROOT NATIVE STACK
			case 0x06: // ROOT THREAD BLOCK
				id();
				u4();
				break;
			case 0x02: // ROOT JNI LOCAL
			case 0x03: // ROOT JAVA FRAME
			case 0x08: // ROOT THREAD OBJECT
				id();
				u4();
				u4();
				break;
			case 0x20:
				classDump(pass);
				break;
			case 0x21:
				instanceDump(pass);
				break;
			case 0x22:
				objectArrayDump(pass);
				break;
			case 0x23:
				primitiveArrayDump(pass);
				break;
			default:
				fr.error("unknown heap dump record 0x" + Integer.toHexString(tag) + " at " + (position - 1));
			}
		}
	}

	void classDump(int pass) throws IOException {
		long id = seen(id());
		u4();
		Layout layout = new Layout();
		layout.superId = id();
		// Five ids: loader, signers, protection domain and two reserved.
		skip(5 * idSize); // loader, signers, protection domain, two reserved
		layout.instanceSize = u4();
		for (int n = u2(); n > 0; n--) { // constant pool
			u2();
			skip(size(u1()));
		}
		IntegerArray refs = new IntegerArray();
		int staticSize = 0;
		for (int n = u2(); n > 0; n--) { // static fields
			id();
			int type = u1();
			// The bytes of all static values, reported as the class's length.
			staticSize += size(type);
			if (type == OBJECT) {
				addRef(refs, id());
			} else {
				skip(size(type));
			}
		}
		int fields = u2();
		layout.fieldTypes = new byte[fields];
		for (int i = 0; i < fields; i++) {
			id();
			layout.fieldTypes[i] = (byte) u1();
		}
		// Pass 1 keeps only the layout; references found then are dropped.
		if (pass == 1) {
			classes.put(new Long(id), layout);
		} else {
			fr.classDump(toInt(id), className(id), refs.toArray(), staticSize);
		}
	}

	void instanceDump(int pass) throws IOException {
		long id = seen(id());
		u4();
		long classId = id();
		int length = u4();
		if (pass == 1) {
			skip(length);
			return;
		}
		// the fields of the class come first, then those of its super classes
		long end = position + length;
		IntegerArray refs = new IntegerArray();
		for (Layout l = layout(classId); l != null; l = layout(l.superId)) {
			for (int i = 0; i < l.fieldTypes.length; i++) {
				if (l.fieldTypes[i] == OBJECT) {
					addRef(refs, id());
				} else {
					skip(size(l.fieldTypes[i]));
				}
			}
		}
		if (position != end) {
			fr.error("fields of object 0x" + Long.toHexString(id) + " do not match its class " + className(classId));
		}
		Layout l = layout(classId);
		// The class's instance size when its layout is known, else the bytes of the fields.
		fr.instanceDump(toInt(id), className(classId), refs.toArray(), l == null ? length : l.instanceSize);
	}

	void objectArrayDump(int pass) throws IOException {
		long id = seen(id());
		u4();
		int n = u4();
		long classId = id();
		if (pass == 1) {
			// The long product avoids int overflow for large arrays.
			skip((long) n * idSize);
			return;
		}
		IntegerArray refs = new IntegerArray();
		for (int i = 0; i < n; i++) {
			addRef(refs, id());
		}
		// the name of the elements' class: [Ljava/lang/Object; gives java/lang/Object
		String name = className(classId);
		// A nested array keeps one level less: "[[I" gives "[I".
		if (name.startsWith("[L") && name.endsWith(";")) {
			name = name.substring(2, name.length() - 1);
		} else if (name.startsWith("[")) {
			name = name.substring(1);
		}
		fr.objectArrayDump(toInt(id), name, refs.toArray(), n * idSize);
	}

	void primitiveArrayDump(int pass) throws IOException {
		long id = seen(id());
		u4();
		int n = u4();
		int type = u1();
		skip((long) n * size(type));
		if (pass == 2) {
			fr.primitiveArrayDump(toInt(id), type, n);
		}
	}

	/**
	 * Runs on both passes: maxId is taken from pass 1, and objects counts only in pass 2 so each
	 * object counts once.
	 */
	long seen(long id) {
		if (id > maxId) {
			maxId = id;
		}
		if (pass == 2) {
			objects++;
		}
		return id;
	}

	Layout layout(long classId) {
		// Class id 0 ends the super class chain.
		return classId == 0 ? null : (Layout) classes.get(new Long(classId));
	}

	String className(long classId) {
		String name = (String) classNames.get(new Long(classId));
		return name == null ? "0x" + Long.toHexString(classId) : name;
	}

	void addRef(IntegerArray refs, long id) {
		// Null references (0) are not kept.
		if (id != 0) {
			refs.add(toInt(id));
		}
	}

	int toInt(long id) {
		return (int) (id >>> shift);
	}

	// bytes of a value of a basic type
	int size(int type) throws IOException {
		switch (type) {
		case OBJECT:
			return idSize;
		case 4: // boolean
		case 8: // byte
			return 1;
		case 5: // char
		case 9: // short
			return 2;
		case 6: // float
		case 10: // int
			return 4;
		case 7: // double
		case 11: // long
			return 8;
		}
		throw new IOException("unknown basic type " + type + " at " + position);
	}

	int u1() throws IOException {
		position++;
		return in.readUnsignedByte();
	}

	int u2() throws IOException {
		position += 2;
		return in.readUnsignedShort();
	}

	int u4() throws IOException {
		position += 4;
		return in.readInt();
	}

	long id() throws IOException {
		position += idSize;
		// 4-byte ids are read unsigned.
		return idSize == 4 ? in.readInt() & 0xFFFFFFFFL : in.readLong();
	}

	void skip(long n) throws IOException {
		position += n;
		while (n > 0) {
			// skipBytes may skip less than asked; skipping nothing is taken as the end of the
			// file.
			int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
			if (skipped <= 0) {
				throw new java.io.EOFException();
			}
			n -= skipped;
		}
	}
}
