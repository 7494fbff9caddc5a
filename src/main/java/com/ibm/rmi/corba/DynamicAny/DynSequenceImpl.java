/*
 * Holds a CORBA sequence as a list of child DynAny objects, one per element, each built from the
 * element TypeCode taken from the sequence TypeCode. Values come in through from_any (a
 * length-prefixed stream), the two set_elements variants, assign, fromValue (a Java array read by
 * reflection) or by growing the list with set_length. Values go out as Anys or as DynAny copies.
 * Each path rebuilds _components, keeps _componentCount equal to its size, and sets the current
 * position _index to 0 when there are elements or -1 when there are none. The constructors run
 * checkTypeCode before initialiseMembers, because initialiseMembers reads length() and
 * content_type(), which are only defined for a sequence TypeCode.
 */
package com.ibm.rmi.corba.DynamicAny;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynSequence;

public class DynSequenceImpl extends ConstructedDynAnyImpl implements DynSequence
{
    /**
     * TypeCode given to every element: to the factory when creating default children, and to the
     * checks that incoming Anys and DynAnys must match.
     */
    protected TypeCode _elementType;

    /**
     * Maximum element count taken from the TypeCode's length(). Zero means unbounded, so each
     * bound check tests _bound != 0 before comparing.
     */
    protected int _bound;

    /**
     * Starts as an empty sequence, with no components and position -1.
     */
    public DynSequenceImpl(ORB orb, TypeCode realTypeCode)
    {
        super(orb, realTypeCode);
        checkTypeCode();
        initialiseMembers();
    }

    /**
     * Used by copy(). Each element of the source is duplicated through the factory, with this new
     * instance passed as the parent.
     */
    protected DynSequenceImpl(ORB orb, TypeCode realTypeCode, DynSequenceImpl theDynSequence)
    {
        super(orb, realTypeCode);
        if ((theDynSequence == null) || (realTypeCode == null) || (orb == null))
        {
            throw new BAD_PARAM("NULL_PARAM passed to DynSequence constructor", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        checkTypeCode();
        initialiseMembers(theDynSequence);
    }

    //******************************************************************************
    // DynSequence Interface methods
    //******************************************************************************

    public int get_length()
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        return _componentCount;
    }

    /**
     * A new length above _bound (when bounded) is rejected before anything changes. Growing
     * appends default elements at the end. Shrinking removes elements from the end. Setting the
     * same length does nothing.
     */
    public void set_length(int len) throws InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if ((_bound != 0) && (len > _bound))
        {
            throw new InvalidValue("len exceeds bounds of sequence.");
        }

        if (len > _componentCount)
        {

            int diff = len - _componentCount;
            for (int i = 0; i < diff; i++)
            {
                _components.addLast(
                    DynAnyFactoryImpl.createDynAnyFromTypeCode(_orb, _elementType, this));

                _componentCount++;
            }
            // When there was no current position, it moves to the first appended element. For
            // example, growing from 2 to 5 elements adds 3 and sets _index to 5 - 3 = 2. A
            // position that was already valid is kept.
            if (_index == -1)
            {
                _index = _componentCount - diff;
            }
        }
        else if (len < _componentCount)
        {
            // Truncating to zero empties the list and leaves no current position.
            if (len == 0)
            {
                _components.clear();
                _componentCount = 0;
                _index = -1;
            }
            else
            {
                int diff = _componentCount - len;
                int i = 0;
                while (i < diff)
                {
                    try
                    {
                        _components.removeLast();
                        _componentCount--;
                    }
                    catch (NoSuchElementException ex)
                    {
                        break;
                    }
                    i++;
                }
                // invalidate the current position if it no longer indicates an element
                try
                {
                    // The lookup throws for any position at or beyond the new size, and also for
                    // -1. For example, with 5 elements, _index 4 and set_length(3), _index becomes
                    // -1. A position of 1 would be kept.
                    _components.get(_index);
                }
                catch (IndexOutOfBoundsException ex)
                {
                    _index = -1;
                }
            }
        }
    }

    /**
     * The type check runs before the list is cleared, so a mismatched Any leaves the contents
     * unchanged. The stream holds a long element count followed by that many values, and each
     * value is read using _elementType.
     */
    public void from_any(Any value) throws TypeMismatch, InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (value == null)
        {
            throw new BAD_PARAM("NULL_PARAM from_any()", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        if (!_realTypeCode.equivalent(value.type()))
        {
            throw new TypeMismatch("Wrong type of Any passed to from_any()");
        }
        _components.clear();
        _componentCount = 0;
        try
        {
            InputStream is = value.create_input_stream();

            // One scratch Any is reused for every element. read_value overwrites it before each
            // child is created from it.
            Any tempAny = _orb.create_any();

            int len = is.read_long();
            for (int i = 0; i < len; i++)
            {
                //create an DynAny from the tempAny and add it to _components
                tempAny.read_value(is, _elementType);
                _components.add(
                    DynAnyFactoryImpl.createDynAnyFromAny(_orb, tempAny, this));
                _componentCount++;
            }
            // Sets the position to the first element, or to -1 when the stream held zero elements.
            if (len == 0)
            {
                _index = -1;
            }
            else
            {
                _index = 0;
            }
        }
        catch (BAD_OPERATION bo)
        {
            // Stream-reading failures surface as BAD_OPERATION and are rethrown as InvalidValue,
            // with the original kept as the cause.
            InvalidValue iv = new InvalidValue("Any contains no object");
            InvalidValue iv2 = (InvalidValue) iv.initCause(bo);
            throw iv2;
        }
    }

    public DynAny copy()
    {

        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        return new DynSequenceImpl(_orb, _typeCode, this);
    }

    /**
     * BadKind cannot arise here, because checkTypeCode has already ensured the kind is
     * tk_sequence.
     */
    protected void initialiseMembers()
    {
        try
        {
            _bound = _realTypeCode.length();
            _elementType = _realTypeCode.content_type();
        }
        catch (BadKind ex)
        {
            // Will never happen
        }
        _components = new LinkedList();
        _componentCount = 0;
        _index = -1;
    }

    protected void initialiseMembers(DynSequenceImpl originalSequence)
    {
        try
        {
            _bound = _realTypeCode.length();
            _elementType = _realTypeCode.content_type();
        }
        catch (BadKind ex)
        {
            // Will never happen
        }
        _components = new LinkedList();
        _componentCount = 0;
        // Copies the source's elements in order, then puts this copy's position on its first
        // element.
        if (originalSequence.get_length() != 0)
        {
            for (int i = 0; i < originalSequence.get_length(); i++)
            {
                _components.addLast(
                    DynAnyFactoryImpl.createDynAnyFromDynAny(
                        _orb,
                        (DynAny) originalSequence._components.get(i),
                        this));

                _componentCount++;
            }
            _index = 0;
        }
        else
        {
            _index = -1;
        }
    }

    protected void checkTypeCode()
    {
        if (_realTypeCode.kind().value() != TCKind._tk_sequence)
        {
            throw new BAD_PARAM("Unexpected type passed to checkTypeCode", 1229124116, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Performs no validation itself. The public set_elements calls checkNewValue first, which
     * covers null, the bound and the element types.
     */
    protected void setElements(Any[] newValue) throws TypeMismatch, InvalidValue
    {
        _components.clear();
        _componentCount = 0;
        if (newValue.length == 0)
        {
            _index = -1;
        }
        else
        {
            for (int i = 0; i < newValue.length; i++)
            {
                _components.add(
                    DynAnyFactoryImpl.createDynAnyFromAny(_orb, newValue[i], this));
                _componentCount++;
            }
            _index = 0;
        }
    }

    /**
     * Same rebuild as the Any[] overload, except that each child is duplicated from a DynAny.
     * Callers validate the array first.
     */
    protected void setElements(DynAny[] newValue)
    {
        _components.clear();
        _componentCount = 0;
        if (newValue.length == 0)
        {
            _index = -1;
        }
        else
        {
            for (int i = 0; i < newValue.length; i++)
            {
                _components.add(
                    DynAnyFactoryImpl.createDynAnyFromDynAny(_orb, newValue[i], this));
                _componentCount++;
            }
            _index = 0;
        }
    }

    /**
     * The source is walked through its own cursor, which moves it. Its original current component
     * is saved so that it can be restored afterwards.
     */
    protected void setElements(DynAny dynAny) throws TypeMismatch
    {
        if (!(_realTypeCode.equivalent(dynAny.type())))
        {
            throw new TypeMismatch("Wrong type of DynAny passed to setElements()");
        }
        _components.clear();
        _componentCount = 0;
        if (dynAny.component_count() == 0)
        {
            _index = -1;
        }
        else
        {
            DynAny savedcc = dynAny.current_component();
            dynAny.rewind();
            for (int i = 0; i < dynAny.component_count(); i++)
            {
                _components.add(
                    DynAnyFactoryImpl.createDynAnyFromDynAny(_orb,
                        dynAny.current_component(),
                        this));
                _componentCount++;
                dynAny.next();
            }
            // restore the source's current position
            dynAny.rewind();
            // Restores the source's position by rewinding it and stepping forward until
            // current_component is the same object (by reference) as the saved one, stopping after
            // component_count steps.
            for (int i = 0;
                (i < dynAny.component_count()) && (dynAny.current_component() != savedcc);
                i++)
            {
                dynAny.next();
            }
            _index = 0;
        }
    }

    /**
     * theValue must be a Java array. java.lang.reflect.Array rejects any other object with
     * IllegalArgumentException. Each array slot gets a fresh child of _elementType that converts
     * the slot's value itself.
     */
    void fromValue(java.lang.Object theValue, org.omg.CORBA.TypeCode theTypeCode) throws TypeMismatch
    {
        if (!(_realTypeCode.equivalent(theTypeCode)))
        {
            throw new TypeMismatch("Wrong type passed to fromValue()");
        }
        _components.clear();
        _componentCount = 0;
        int length = java.lang.reflect.Array.getLength(theValue);
        for (int i = 0; i < length; i++)
        {
            java.lang.Object objectElement = java.lang.reflect.Array.get(theValue, i);
            DynAnyImpl dynAnyElement = (DynAnyImpl) DynAnyFactoryImpl.createDynAnyFromTypeCode(
                _orb,
                _elementType,
                this);
            dynAnyElement.fromValue(objectElement, _elementType);
            _components.addLast(dynAnyElement);
            _componentCount++;
        }
        if (_componentCount == 0)
        {
            _index = -1;
        }
        else
        {
            _index = 0;
        }
    }

    /**
     * For example, with a bound of 3, an array of 4 items is rejected and an array of 3 is
     * accepted. A bound of 0 accepts any length.
     */
    protected void checkNewValueLength(Object[] items) throws InvalidValue
    {
        if ((_bound != 0) && (items.length > _bound))
        {
            throw new InvalidValue("set_elements() argument length exceeds bound of this sequence");
        }
    }

    /**
     * Each Any is produced by the child's to_any, in element order.
     */
    public org.omg.CORBA.Any[] get_elements()
    {

        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        Any[] returnValue = new Any[_componentCount];
        for (int i = 0; i < _componentCount; i++)
        {
            returnValue[i] = ((DynAny) _components.get(i)).to_any();
        }
        return returnValue;
    }

    public void set_elements(org.omg.CORBA.Any[] items) throws TypeMismatch, InvalidValue
    {

        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        checkNewValue(items);
        setElements(items);
    }

    /**
     * Returns copies, so changes the caller makes to the returned DynAnys do not reach this
     * sequence.
     */
    public org.omg.DynamicAny.DynAny[] get_elements_as_dyn_any()
    {

        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        DynAny[] returnValue = new DynAny[_componentCount];
        for (int i = 0; i < _componentCount; i++)
        {
            returnValue[i] = ((DynAny) _components.get(i)).copy();
        }
        return returnValue;
    }

    public void set_elements_as_dyn_any(org.omg.DynamicAny.DynAny[] items) throws TypeMismatch, InvalidValue
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        checkNewValue(items);
        setElements(items);
    }

    /**
     * Returns early on self-assignment, because setElements clears _components before reading the
     * source and would otherwise empty it first. The type check happens inside setElements.
     */
    public void assign(org.omg.DynamicAny.DynAny dynAny) throws TypeMismatch
    {
        if (!_valid)
        {
            throw new OBJECT_NOT_EXIST();
        }
        if (dynAny == null)
        {
            throw new BAD_PARAM("NULL_PARAM assign()", 1229124116, CompletionStatus.COMPLETED_NO);
        }

        if (this == dynAny)
        {
            return;
        }

        setElements(dynAny);
    }

    /**
     * All items are checked before setElements clears anything, so a rejected array leaves the
     * sequence unchanged. A null array is BAD_PARAM. Too many items is InvalidValue. A null item,
     * an item with a null type, or an item whose type is not equivalent to _elementType is
     * TypeMismatch.
     */
    protected void checkNewValue(Any[] items) throws TypeMismatch, InvalidValue
    {
        if (items == null)
        {
            throw new BAD_PARAM("NULL_PARAM received", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        checkNewValueLength(items);
        for (int i = 0; i < items.length; i++)
        {
            if ((items[i] == null) ||
                (items[i].type() == null) ||
                (!_elementType.equivalent(items[i].type())))
            {
                throw new TypeMismatch("received sequence with inconsistent members.");
            }
        }
    }

    /**
     * Same checks as the Any[] overload, with each DynAny's type() compared against the element
     * type.
     */
    protected void checkNewValue(DynAny[] items) throws TypeMismatch, InvalidValue
    {
        if (items == null)
        {
            throw new BAD_PARAM("NULL_PARAM received", 1229124116, CompletionStatus.COMPLETED_NO);
        }
        checkNewValueLength(items);
        for (int i = 0; i < items.length; i++)
        {
            if ((items[i] == null) ||
                (items[i].type() == null) ||
                (!items[i].type().equivalent(_elementType)))
            {
                throw new TypeMismatch("set_elements_as_dyn_any() received sequence with inconsistent members.");
            }
        }
    }
}
