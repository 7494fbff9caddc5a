/*
 * Reads a class's layout from a dump's address space at fixed offsets from the address cb. It
 * reads the declared field table, the declared method table and their counts. staticReferences
 * scans the field table for fields that are both static and references and reads each one's value
 * slot. It keeps the nonzero values the jvm accepts as valid handles and caches the result.
 * getStaticField does the same scan but stops at the first field with a matching name. getMethods
 * wraps each method entry in a ClassMethod.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.util.IntegerArray;

public class ClassClass extends Base {
    Jvm jvm;
    int cb;
    String type;
    String name;

    ClassClass(Jvm jvm, int cb, String name, String type) {
	this.jvm = jvm;
	this.cb = cb;
	this.type = type;
	this.name = name;
	space = jvm.space;
    }

    /**
     * Looks up the name through jvm.cbName; type stays null with this constructor.
     */
    ClassClass(Jvm jvm, int cb) throws Exception {
	name = jvm.cbName(cb);
	this.jvm = jvm;
	this.cb = cb;
	space = jvm.space;
    }

    /**
     * Cached result of staticReferences: null until the first call, and afterwards an array that
     * may be empty.
     */
    int[] staticReferences;

    AddressSpace space;

    int [] staticReferences() throws Exception {
	if (staticReferences != null) return staticReferences;
	/* Look through our static fields, and find any which
	 * are references */
	int fb = cbDeclaredFields();
	int cFields = cbFieldsCount();

	IntegerArray refs = null;

	if (fb == 0 || cFields <= 0) {
	    // no declared fields; an empty array is stored below
	} else for (int i = 0; i < cFields; i++) {
            // Field entries are 24 bytes apart, so entry 2 of a table at 0x1000 is at 0x1030.
            int fbAddr = fb + i * 24;
	    if (fbIsStatic(fbAddr)) {
		if (fbIsReference(fbAddr)) {
		    int addr = fbStaticValueAddress(fbAddr);
		    int ent = (int)space.readInt(addr);
		    // A zero slot, or a value the jvm does not accept as a handle, is skipped.
		    if (ent != 0 && jvm.stIsValidHandle(ent)) {
			if (refs == null) {
			    refs = new IntegerArray();
			}
			refs.add(ent);
		    }
		}
	    }
	}
	staticReferences =  (refs == null ? 
			     new int [0] : refs.toArray());
	return staticReferences;
    }

    /**
     * Returns the value of the first static reference field with this name that holds a valid
     * handle, or -1 when there is no field table or no such field.
     */
    int getStaticField(String name) throws Exception {
	int fb = cbDeclaredFields();
	int cFields = cbFieldsCount();
	if (fb == 0 || cFields <= 0) {
	    return -1;
	} else for (int i = 0; i < cFields; i++) {
            int fbAddr = fb + i * 24;
	    if (fbIsStatic(fbAddr)) {
		if (fbIsReference(fbAddr)) {
		    String fName = fbName(fbAddr);
		    if (fName.equals(name)) {
			int addr = fbStaticValueAddress(fbAddr);
			int ent = (int)space.readInt(addr);
			if (ent != 0 && jvm.stIsValidHandle(ent)) {
			    return ent;
			}
		    }
		}
	    }
	}
	return -1;
    }

    int cbObjectOffsets() throws Exception {
	return space.readInt(cb + 0xb8);
    }

    int cbDeclaredMethods() throws Exception {
	return (int)space.readInt(cb + 0x64);
    }

    int cbDeclaredFields() throws Exception {
	return (int)space.readInt(cb + 0x68);
    }

    int cbMethodsCount() throws Exception {
	return (int)space.readShort(cb + 0x92);
    }

    int cbFieldsCount() throws Exception {
	return (int)space.readShort(cb + 0x94);
    }

    int cbSuperclass() throws Exception {
        return (int)space.readInt(cb + 0x4c);
    }

    boolean fbIsStatic(int fb) throws Exception {
	return (space.readShort(fb + 0xC) & 0x0008) != 0;
    }

    boolean fbIsReference(int fb) throws Exception {
	return (space.readShort(fb + 0xE) & 0x0002) != 0;
    }

    int fbStaticValueAddress(int mb) throws Exception {
        return (int)space.readInt(mb + 0x14);
    }

    String mbName(int mb) throws Exception {
        int sn = (int)space.readInt(mb + 0x8);
	return space.readString(sn);
    }

    String fbName(int fb) throws Exception {
	return mbName(fb);
    }

    public String toString() {
	return name;
    }

    public ClassMethod[] getMethods() throws Exception {
	int n = cbMethodsCount();
	ClassMethod [] ms = new ClassMethod[n];
        int mb = cbDeclaredMethods();
	for (int i = 0; i < n; i++) {
	    // Method entries are 0x64 bytes apart, so entry 3 starts 0x12c past the table.
	    ms[i] = new ClassMethod(this, mb + i * 0x64);
	}
	return ms;
    }
}
