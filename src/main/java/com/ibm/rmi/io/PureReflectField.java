/*
 * Reads and writes one field of any object through sun.misc.Unsafe at the field's memory offset,
 * without reflection's access checks. The first construction obtains a static Unsafe shared by all
 * instances. It tries getUnsafe and, if that is refused, falls back to the private constructor,
 * all inside doPrivileged. Each instance computes its offset once, and every accessor reuses it
 * with no type or null checks. The object passed in must therefore belong to the field's declaring
 * class, and each accessor must match the field's type.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

import sun.misc.Unsafe;

public class PureReflectField implements ReflectField
{
	public PureReflectField( final Field f ) {
		field = f;

		if (unsafe == null) {
			try {
				unsafe = AccessController.doPrivileged( new PrivilegedExceptionAction<Unsafe>() {
					@Override
					public Unsafe run() throws Exception {
						try {
							// getUnsafe throws SecurityException when the caller was not loaded by
							// the bootstrap class loader.
							return Unsafe.getUnsafe();
						} catch (SecurityException eee) {
							// Fall back to the private constructor when getUnsafe is refused
							Class unsafeClassLocal = unsafeClass;
							// The class object is cached in the static field, so later fallbacks
							// skip the lookup.
							if (unsafeClassLocal == null)
								unsafeClassLocal = unsafeClass = classForName("sun.misc.Unsafe");
							Constructor unsafeCons = unsafeClassLocal.getDeclaredConstructor();
							unsafeCons.setAccessible(true) ;
							// A null varargs array means the no-argument constructor is called.
							return (Unsafe)unsafeCons.newInstance(null) ;
						}
					}
				});
			} catch (PrivilegedActionException e) {
				// Logs the checked exception thrown inside run, such as a reflection failure, then
				// raises INTERNAL with its cause attached.
				ORBRas.orbTrcLogger.exception(4104L, this, "<init>:89", e.getException());
				INTERNAL ie = new INTERNAL( "Cannot access sun.misc.Unsafe class",
					1229125050,
					CompletionStatus.COMPLETED_NO );
				ie.initCause(e.getCause());
				throw ie;
			}
		}
		// Computed once per field here and reused by every get and set call.
		offset = unsafe.objectFieldOffset(f);
	}

	@Override
	public Object	get(Object ob) throws IllegalArgumentException, IllegalAccessException {
		// The offset is applied to whatever object is passed, with no check that it holds this
		// field.
		return unsafe.getObject(ob, offset);
	}

	@Override
	public boolean	getBoolean(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getBoolean(ob, offset);
	}

	@Override
	public byte	getByte(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getByte(ob, offset);
	}

	@Override
	public char	getChar(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getChar(ob, offset);
	}

	@Override
	public short	getShort(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getShort(ob, offset);
	}

	@Override
	public int	getInt(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getInt(ob, offset);
	}

	@Override
	public long	getLong(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getLong(ob, offset);
	}

	@Override
	public float	getFloat(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getFloat(ob, offset);
	}

	@Override
	public double	getDouble(Object ob) throws IllegalArgumentException, IllegalAccessException {
		return unsafe.getDouble(ob, offset);
	}

	@Override
	public void	set(Object ob, Object x) throws IllegalArgumentException, IllegalAccessException {
		// Stores the reference without checking it against the field's declared type.
		unsafe.putObject(ob, offset, x);
	}

	@Override
	public void	setBoolean(Object ob, boolean v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putBoolean(ob, offset, v);
	}

	@Override
	public void	setByte(Object ob, byte v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putByte(ob, offset, v);
	}

	@Override
	public void	setChar(Object ob, char v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putChar(ob, offset, v);
	}

	@Override
	public void	setShort(Object ob, short v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putShort(ob, offset, v);
	}

	@Override
	public void	setInt(Object ob, int v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putInt(ob, offset, v);
	}

	@Override
	public void	setLong(Object ob, long v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putLong(ob, offset, v);
	}

	@Override
	public void	setFloat(Object ob, float v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putFloat(ob, offset, v);
	}

	@Override
	public void	setDouble(Object ob, double v) throws IllegalArgumentException, IllegalAccessException {
		unsafe.putDouble(ob, offset, v);
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, which doPrivileged does not wrap.
	 * It therefore escapes the constructor instead of becoming INTERNAL.
	 */
	private static Class classForName( String name ) {
		try {
			return Class.forName( name ) ;
		} catch (ClassNotFoundException exc) {
			throw new NoClassDefFoundError( exc.getMessage() );
		}
	}

	private Field field;
	private long offset;
	/**
	 * Shared by every instance and fetched only while it is still null.
	 */
	private static Unsafe unsafe = null;
	// Cached sun.misc.Unsafe class, loaded on first use
	static Class unsafeClass ;
}
