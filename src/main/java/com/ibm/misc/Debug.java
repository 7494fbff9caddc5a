package com.ibm.misc;

import java.io.PrintStream;

/**
 * Tracing of one component: enabled when the system property java.security.debug names it
 * (or says "all"); entries, exits and texts then go to standard error with their trace level.
 */
public class Debug
{
	private final String name;
	private final PrintStream out = System.err;

	private Debug(String name)
	{
		this.name = name;
	}

	/** The tracer of the named component, or null when its tracing is off. */
	public static Debug getInstance(String name)
	{
		// The property is read on each call, but a tracer once made stays on.
		String on = System.getProperty("java.security.debug");
		// These are plain substring tests, so any value containing "all" enables every component.
		if (on == null || !(on.contains("all") || on.contains(name)))
			return null;
		return new Debug(name);
	}

	public void entry(long level, String className, String method, Object... args)
	{
		text(level, className, method, "entry" + list(args));
	}

	public void exit(long level, String className, String method, Object... result)
	{
		text(level, className, method, "exit" + list(result));
	}

	public void text(long level, String className, String method, String text)
	{
		// The level is shown in hex: 255 appears as [ff].
		out.println(name + " [" + Long.toHexString(level) + "] " + className + "." + method + ": " + text);
	}

	private static String list(Object[] values)
	{
		StringBuffer s = new StringBuffer();
		// Null or empty values add nothing after entry or exit.
		for (int i = 0; values != null && i < values.length; i++)
			s.append(i == 0 ? " " : ", ").append(values[i]);
		return s.toString();
	}
}
