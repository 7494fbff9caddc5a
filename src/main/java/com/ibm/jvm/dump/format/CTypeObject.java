package com.ibm.jvm.dump.format;

/**
 * A value of a C type at an address in a dump: a structure whose fields can be
 * followed, or a scalar of 1, 2, 4 or 8 bytes.
 */
public class CTypeObject {

	String type;
	long addr;
	int size;
	DvAddressSpace as;

	public CTypeObject(String type, long addr, DvAddressSpace as) {
		CType t = CType.find(type);
		// Only types named in the FormatFile are taken here.
		if (null == t) throw new IllegalArgumentException("Type " + type + " is not in the FormatFile");
		this.type = type;
		this.addr = addr;
		this.size = t.getSize();
		this.as = as;
	}

	public CTypeObject(String type, DvAddress addr, DvAddressSpace as) {
		this(type, addr.getAddressAsLong(), as);
	}

	/**
	 * The size is taken as given, for fields and for pointer targets that may not be in the file.
	 */
	CTypeObject(String type, long addr, int size, DvAddressSpace as) {
		this.type = type;
		this.addr = addr;
		this.size = size;
		this.as = as;
	}

	/** The field named by the path (fields separated by dots). */
	public CTypeObject getField(String path) {
		CTypeObject o = this;
		java.util.StringTokenizer st = new java.util.StringTokenizer(path, ".");
		while (st.hasMoreTokens()) {
			String n = st.nextToken();
			CType t = CType.find(o.type);
			// A scalar's or pointer's type has no entry in the file, so a path that goes past one
			// throws.
			CType.Field f = null == t ? null : t.field(n);
			if (null == f) throw new IllegalArgumentException("Type " + o.type + " has no field " + n);
			// The field line gives the size, and each step adds the field's offset to the address.
			o = new CTypeObject(f.type, o.addr + f.offset, f.size, as);
		}
		return o;
	}

	public long getAddr() {
		return addr;
	}

	/** The value read from the dump, as unsigned as its size allows. */
	public long getValue() {
		DvAddress a = as.createAddress(addr);
		try {
			switch (size) {
			// The value is masked to be unsigned: a byte 0xF0 gives 240, not -16. An 8-byte value
			// comes back as a signed long.
			case 1: return as.readByte(a) & 0xFFL;
			case 2: return as.readShort(a) & 0xFFFFL;
			case 4: return as.readInt(a) & 0xFFFFFFFFL;
			case 8: return as.readLong(a);
			}
		} catch (DvAddressException e) {
			// Turned unchecked so the accessor declares no exception.
			throw new IllegalStateException(e.getMessage());
		}
		// Any other size, such as a whole structure, is not a scalar.
		throw new IllegalStateException(type + " at " + a.convertToHex() + " is not a scalar (" + size + " bytes)");
	}

	/** The object that this pointer points to, null for a null pointer; its type is the pointer's type without the "*". */
	public CTypeObject deReference() {
		// A type without "*" is dereferenced as itself.
		String to = type.startsWith("*") ? type.substring(1) : type;
		CType t = CType.find(to);
		long v = getValue();
		// The target's size comes from the file, or is the pointer size when the file lacks the
		// type.
		return 0 == v ? null : new CTypeObject(to, v, null == t ? as.pointerSize() : t.getSize(), as);
	}

	/** The object of the given type that this pointer points to, null for a null pointer. */
	public CTypeObject deReference(String type) {
		long v = getValue();
		// The type must be in the FormatFile, or this throws.
		return 0 == v ? null : new CTypeObject(type, v, as);
	}

	/** The type and address, then each field with its value. */
	public String toString() {
		String s = type + " at 0x" + Long.toHexString(addr);
		CType t = CType.find(type);
		for (int i = 0; null != t && i < t.fields.size(); i++) {
			CType.Field f = (CType.Field) t.fields.get(i);
			String v;
			try {
				// Each field is read from the dump afresh.
				v = "0x" + Long.toHexString(getField(f.name).getValue());
			} catch (RuntimeException e) {
				// A field that cannot be read shows "?", so the rest are still listed.
				v = "?";
			}
			s += "\n  +0x" + Integer.toHexString(f.offset) + " " + f.name + " (" + f.type + ") = " + v;
		}
		return s;
	}
}
