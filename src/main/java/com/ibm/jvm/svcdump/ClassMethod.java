/*
 * Wraps the address of one method entry in a dump and reads its name and signature as strings
 * through pointers at +8 and +4. The second constructor treats the first word at that address as
 * the owning class address and builds a ClassClass from it. toString turns read failures into an
 * Error.
 */
package com.ibm.jvm.svcdump;

public class ClassMethod extends Base {
    Jvm jvm;
    int mb;
    AddressSpace space;

    ClassClass classclass;

    ClassMethod(ClassClass classclass, int mb) {
	this.jvm = classclass.jvm;
	this.mb = mb;
	this.classclass = classclass;
	space = jvm.space;
    }

    ClassMethod(Jvm jvm, int mb) throws Exception {
	this.space = jvm.space;
	int cb = (int)space.readInt(mb);
	this.classclass = new ClassClass(jvm, cb);
	this.jvm = jvm;
	this.mb = mb;
    }

    String fullname() throws Exception {
	return classclass + "." + this;
    }

    String mbName() throws Exception {
	 int sn = (int)space.readInt(mb + 0x8);
	 return space.readString(sn);
    }

    String mbSignature() throws Exception {
	int s = (int)space.readInt(mb + 0x4);
	return space.readString(s);
    }

    public String toString() {
	try {
	    return mbName() + " " + mbSignature();
	} catch (Exception e) {
	    throw new Error("error getting mbName: " + e);
	}
    }

    public int mbLocalVariableCount() throws Exception {
	return (int)space.readShort(mb + 0x44);
    }
}
