/*
 * Declares typed get and set accessors for one field, each taking the object whose field it reads
 * or writes, with the method names and checked exceptions of java.lang.reflect.Field.
 */
package com.ibm.rmi.io;

/**
 * Reads and writes one field of an object, as java.lang.reflect.Field does.
 */
public interface ReflectField
{
	/**
	 * The untyped getter, returning the field's value as an Object; the typed getters below return
	 * a primitive instead.
	 */
	Object	get(Object ob) throws IllegalArgumentException, IllegalAccessException;
	boolean	getBoolean(Object ob) throws IllegalArgumentException, IllegalAccessException;
	byte	getByte(Object ob) throws IllegalArgumentException, IllegalAccessException;
	char	getChar(Object ob) throws IllegalArgumentException, IllegalAccessException;
	short	getShort(Object ob) throws IllegalArgumentException, IllegalAccessException;
	int	getInt(Object ob) throws IllegalArgumentException, IllegalAccessException;
	long	getLong(Object ob) throws IllegalArgumentException, IllegalAccessException;
	float	getFloat(Object ob) throws IllegalArgumentException, IllegalAccessException;
	double	getDouble(Object ob) throws IllegalArgumentException, IllegalAccessException;
	/**
	 * The untyped setter, taking the new value as an Object; the typed setters below take a
	 * primitive of their type.
	 */
	void	set(Object ob, Object v) throws IllegalArgumentException, IllegalAccessException;
	void	setBoolean(Object ob, boolean v) throws IllegalArgumentException, IllegalAccessException;
	void	setByte(Object ob, byte v) throws IllegalArgumentException, IllegalAccessException;
	void	setChar(Object ob, char v) throws IllegalArgumentException, IllegalAccessException;
	void	setShort(Object ob, short v) throws IllegalArgumentException, IllegalAccessException;
	void	setInt(Object ob, int v) throws IllegalArgumentException, IllegalAccessException;
	void	setLong(Object ob, long v) throws IllegalArgumentException, IllegalAccessException;
	void	setFloat(Object ob, float v) throws IllegalArgumentException, IllegalAccessException;
	void	setDouble(Object ob, double v) throws IllegalArgumentException, IllegalAccessException;
}
