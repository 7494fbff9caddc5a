/*
 * Holds a CORBA value made of a fixed number of elements that all share one TypeCode, keeping one
 * child DynAny per element in the inherited _components list, with _componentCount as its size.
 * Constructors check the TypeCode kind and then build the children, either fresh from the element
 * type or by copying each child of another instance. Values come in through set_elements,
 * set_elements_as_dyn_any, assign, from_any and fromValue, and each of them hands the work to the
 * children in index order. Values go out through get_elements and get_elements_as_dyn_any. Public
 * operations raise OBJECT_NOT_EXIST once the inherited _valid flag is false.
 */
package com.ibm.rmi.corba.DynamicAny;

import java.lang.reflect.Array;
import java.util.LinkedList;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynArray;

public class DynArrayImpl extends ConstructedDynAnyImpl implements DynArray {
    /**
     * Element TypeCode read by initialiseMembers from content_type(). It reads each element in
     * from_any and checks candidates in checkNewValue, and it stays null if content_type() throws
     * BadKind.
     */
    protected TypeCode _elementType;

    public DynArrayImpl(ORB orb, TypeCode type) {
        super(orb, type);
        // The kind check must come before initialiseMembers, so that a TypeCode of another kind
        // raises BAD_PARAM before length() or content_type() is called on it.
        this.checkTypeCode();
        this.initialiseMembers();
    }

    /**
     * Used by copy(). The null checks run only after super has received the arguments, and the
     * children are copied from original instead of being created empty.
     */
    protected DynArrayImpl(ORB orb, TypeCode type, DynArrayImpl original) {
        super(orb, type);
        if (original != null && type != null && orb != null) {
            this.checkTypeCode();
            this.initialiseMembers(original);
        } else {
            throw new BAD_PARAM("NULL_PARAM passed to DynArrayImpl constructor", 1229124116, CompletionStatus.COMPLETED_NO);
        }
    }

    public Any[] get_elements() {
        if (!this._valid) {
            throw new OBJECT_NOT_EXIST();
        } else {
            // The array is sized by _componentCount and filled in index order, so result[i] is
            // child i converted with to_any.
            Any[] elements = new Any[this._componentCount];

            for(int i = 0; i < this._componentCount; ++i) {
                elements[i] = ((DynAny)this._components.get(i)).to_any();
            }

            return elements;
        }
    }

    public void set_elements(Any[] elements) throws TypeMismatch, InvalidValue {
        if (!this._valid) {
            throw new OBJECT_NOT_EXIST();
        } else {
            // The whole array is checked for length and element types before any child changes, so
            // those errors leave every element as it was.
            this.checkNewValue(elements);
            this.setElements(elements);
        }
    }

    public DynAny[] get_elements_as_dyn_any() {
        if (!this._valid) {
            throw new OBJECT_NOT_EXIST();
        } else {
            DynAny[] elements = new DynAny[this._componentCount];

            for(int i = 0; i < this._componentCount; ++i) {
                // Each slot holds the child's copy() rather than the child itself.
                elements[i] = ((DynAny)this._components.get(i)).copy();
            }

            return elements;
        }
    }

    public void set_elements_as_dyn_any(DynAny[] elements) throws TypeMismatch, InvalidValue {
        if (!this._valid) {
            throw new OBJECT_NOT_EXIST();
        } else {
            this.checkNewValue(elements);
            this.setElements(elements);
        }
    }

    public void assign(DynAny dynAny) throws TypeMismatch {
        if (!this._valid) {
            throw new OBJECT_NOT_EXIST();
        } else if (dynAny == null) {
            throw new BAD_PARAM("NULL_PARAM assign()", 1229124116, CompletionStatus.COMPLETED_NO);
        } else if (this == dynAny) {
            return;
        } else {
            // setElements checks that the TypeCodes are equivalent and raises TypeMismatch if not.
            this.setElements(dynAny);
        }
    }

    public void from_any(Any any) throws TypeMismatch, InvalidValue {
        if (!this._valid) {
            throw new OBJECT_NOT_EXIST();
        } else if (any == null) {
            throw new BAD_PARAM("NULL_PARAM from_any()", 1229124116, CompletionStatus.COMPLETED_NO);
        } else if (!this._realTypeCode.equivalent(any.type())) {
            throw new TypeMismatch("Wrong type of Any passed to from_any()");
        } else {
            try {
                // The stream holds the elements back to back. Each read_value consumes one element
                // of _elementType into the reused Any, and that Any is then pushed into the
                // matching child; with a length of 3 there are exactly three reads.
                InputStream input = any.create_input_stream();
                Any element = this._orb.create_any();

                for(int i = 0; i < this._componentCount; ++i) {
                    element.read_value(input, this._elementType);
                    DynAny component = (DynAny)this._components.get(i);
                    component.from_any(element);
                }

            } catch (BAD_OPERATION badOperation) {
                // A BAD_OPERATION raised while reading, for example from an Any with no value, is
                // reported as InvalidValue, with the original exception kept as its cause.
                throw (InvalidValue)(new InvalidValue("Any contains no object")).initCause(badOperation);
            }
        }
    }

    public DynAny copy() {
        if (!this._valid) {
            throw new OBJECT_NOT_EXIST();
        } else {
            return new DynArrayImpl(this._orb, this._typeCode, this);
        }
    }

    /**
     * The loop is bounded by this TypeCode's length() and fetches original._components by the same
     * index, so original must hold at least that many children. Each child is copied with this as
     * its parent. On BadKind, the children built so far remain.
     */
    protected void initialiseMembers(DynArrayImpl original) {
        this._components = new LinkedList();
        this._componentCount = 0;
        int i = 0;

        try {
            // The element type is read before the loop, so it is set even when the length is 0.
            this._elementType = this._realTypeCode.content_type();
            while(i < this._realTypeCode.length()) {
                this._components.add(DynAnyFactoryImpl.createDynAnyFromDynAny(this._orb, (DynAny)original._components.get(i), this));
                ++i;
                ++this._componentCount;
            }
        } catch (BadKind badKind) {
        }

        // Puts the inherited cursor back on the first element.
        this._index = 0;
    }

    /**
     * On BadKind, length stays 0, no children are created and _elementType stays null.
     */
    protected void initialiseMembers() {
        this._components = new LinkedList();
        this._componentCount = 0;
        int length = 0;

        try {
            length = this._realTypeCode.length();
            this._elementType = this._realTypeCode.content_type();
        } catch (BadKind badKind) {
        }

        for(int i = 0; i < length; ++i) {
            // Every child starts from the element type, with this as its parent; a length of 4
            // gives four children of _elementType.
            this._components.add(DynAnyFactoryImpl.createDynAnyFromTypeCode(this._orb, this._elementType, this));
            ++this._componentCount;
        }

        this._index = 0;
    }

    protected void checkTypeCode() {
        // A TypeCode whose kind value is not 20 is rejected with BAD_PARAM.
        if (this._realTypeCode.kind().value() != 20) {
            throw new BAD_PARAM("Unexpected type passed to checkTypeCode", 1229124116, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * A null array raises BAD_PARAM, a wrong count raises InvalidValue, and a null, untyped or
     * non-equivalent element raises TypeMismatch. The count is checked before the elements.
     */
    protected void checkNewValue(Any[] elements) throws TypeMismatch, InvalidValue {
        if (elements == null) {
            throw new BAD_PARAM("NULL_PARAM received", 1229124116, CompletionStatus.COMPLETED_NO);
        } else {
            this.checkNewValueLength(elements);

            for(int i = 0; i < elements.length; ++i) {
                if (elements[i] == null || elements[i].type() == null || !this._elementType.equivalent(elements[i].type())) {
                    throw new TypeMismatch("received sequence with inconsistent members.");
                }
            }

        }
    }

    /**
     * Same rules as the Any[] overload, except that equivalent() is called on each element's type.
     */
    protected void checkNewValue(DynAny[] elements) throws TypeMismatch, InvalidValue {
        if (elements == null) {
            throw new BAD_PARAM("NULL_PARAM received", 1229124116, CompletionStatus.COMPLETED_NO);
        } else {
            this.checkNewValueLength(elements);

            for(int i = 0; i < elements.length; ++i) {
                if (elements[i] == null || elements[i].type() == null || !elements[i].type().equivalent(this._elementType)) {
                    throw new TypeMismatch("set_elements_as_dyn_any() received sequence with inconsistent members.");
                }
            }

        }
    }

    /**
     * Takes Object[] so that both the Any[] and the DynAny[] checks can share it. With 3 children
     * and 2 elements, this raises InvalidValue.
     */
    protected void checkNewValueLength(Object[] elements) throws InvalidValue {
        if (elements.length != this._componentCount) {
            throw new InvalidValue("set_elements() called with wrong number of elements in argument");
        }
    }

    /**
     * This relies on checkNewValue having confirmed elements.length == _componentCount, so get(i)
     * stays in range.
     */
    protected void setElements(Any[] elements) throws TypeMismatch, InvalidValue {
        for(int i = 0; i < elements.length; ++i) {
            DynAny component = (DynAny)this._components.get(i);
            component.from_any(elements[i]);
        }

    }

    /**
     * Each child copies from the matching element through assign, which raises TypeMismatch if the
     * child rejects that element.
     */
    protected void setElements(DynAny[] elements) throws TypeMismatch {
        for(int i = 0; i < elements.length; ++i) {
            DynAny component = (DynAny)this._components.get(i);
            component.assign(elements[i]);
        }

    }

    /**
     * Walks the source with its own cursor. It saves the current component, rewinds, copies one
     * component per next(), then rewinds again and advances until the cursor reaches the saved
     * component, so the caller's position is kept.
     */
    protected void setElements(DynAny source) throws TypeMismatch {
        if (!this._realTypeCode.equivalent(source.type())) {
            throw new TypeMismatch("Wrong type of DynAny passed to setElements()");
        } else {
            DynAny originalCurrent = source.current_component();
            source.rewind();

            DynAny component;
            int i;
            for(i = 0; i < this._componentCount; ++i) {
                component = (DynAny)this._components.get(i);
                component.assign(source.current_component());
                source.next();
            }

            // Move the source back to the component it was positioned on
            source.rewind();

            // Components are compared by reference. The bound of _componentCount stops the walk if
            // the saved component is never met.
            for(i = 0; i < this._componentCount && source.current_component() != originalCurrent; ++i) {
                source.next();
            }

        }
    }

    /**
     * value is a Java array read through reflection. Element i goes to child i's fromValue with
     * the element TypeCode, so every child must be a DynAnyImpl. BadKind is reported as
     * TypeMismatch.
     */
    void fromValue(Object value, TypeCode type) throws TypeMismatch {
        try {
            if (!this._realTypeCode.equivalent(type)) {
                throw new TypeMismatch("Wrong type passed to fromValue()");
            }

            for(int i = 0; i < this._componentCount; ++i) {
                TypeCode memberType = this._realTypeCode.content_type();
                Object member = Array.get(value, i);
                DynAnyImpl component = (DynAnyImpl)this._components.get(i);
                component.fromValue(member, memberType);
            }
        } catch (BadKind e) {
            // BadKind from the TypeCode is reported as TypeMismatch.
            throw new TypeMismatch("Wrong type passed to fromValue()");
        }

        // The cursor moves back to the first element after a successful load.
        this._index = 0;
    }
}
