/*
 * Provides a locale-specific table of message pairs to the standard ResourceBundle lookup by
 * subclassing ListResourceBundle. The pairs live in one static two-column array that is built
 * once, when the class is initialized. Most keys and values in that array pass through
 * decodeString, which rebuilds each text by XORing its characters with a fixed five-step key. A
 * few entries are plain literals or Integer objects instead. Callers never use decodeString
 * directly: they look up a key through the bundle, which reads the table through getContents.
 */
package com.ibm.crypto.tools;

import java.util.ListResourceBundle;

/**
 * The "_it" suffix on the class name is what ResourceBundle.getBundle matches against a locale's
 * "it" language code when it picks this bundle over the base one. Lookups that miss here fall back
 * to a parent bundle. That means a key only needs to appear here if this locale overrides it.
 */
public class Resources_it extends ListResourceBundle
{

	/**
	 * ListResourceBundle calls this lazily, on the first key lookup, and copies every row into its
	 * own map. Each row must be a two-element array: a String key in column 0 and a non-null value
	 * in column 1. If the same key appears twice, the later row's value replaces the earlier one
	 * in that map. Rows with Integer values must be read with getObject, because getString casts
	 * the value to String and would fail on them.
	 */
	public Object[][] getContents()
	{
		// Returns the shared static array itself rather than a copy. Any caller that writes into
		// the returned rows changes the table for every later call in the same class loader.
		return resources;
	}

	/**
	 * Evaluated once during class initialization, so every decodeString call in these rows runs
	 * before any lookup can happen. An exception thrown by one of them would abort initialization
	 * of the whole class. Row order matters only for duplicate keys, where the last row wins. Rows
	 * written as plain literals skip decoding and are stored exactly as written. Some rows pair a
	 * decoded key with an Integer value rather than a String, so callers must read those rows with
	 * getObject and cast the result. To add or change a row, encode its text with the same XOR key
	 * used in decodeString. Applying the XOR twice returns the input, so running the key over
	 * plain text produces the encoded form that decodeString turns back into that text.
	 */
	private static final Object resources[][] = {
		{
			" ", 
			" "
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			"\n", 
			"\n"
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			"", 
			""
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			"", 
			""
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			new Integer(70)
		}, {
			decodeString(""), 
			new Integer(77)
		}, {
			decodeString(""), 
			new Integer(65)
		}, {
			decodeString(""), 
			new Integer(68)
		}, {
			decodeString(""), 
			new Integer(82)
		}, {
			decodeString(""), 
			new Integer(67)
		}, {
			decodeString(""), 
			new Integer(78)
		}, {
			decodeString(""), 
			new Integer(65)
		}, {
			decodeString(""), 
			new Integer(83)
		}, {
			decodeString(""), 
			new Integer(67)
		}, {
			decodeString(""), 
			new Integer(86)
		}, {
			decodeString(""), 
			new Integer(69)
		}, {
			decodeString(""), 
			new Integer(65)
		}, {
			decodeString(""), 
			new Integer(69)
		}, {
			decodeString(""), 
			new Integer(82)
		}, {
			decodeString(""), 
			new Integer(80)
		}, {
			decodeString(""), 
			new Integer(73)
		}, {
			decodeString(""), 
			new Integer(77)
		}, {
			decodeString(""), 
			new Integer(71)
		}, {
			decodeString(""), 
			new Integer(76)
		}, {
			decodeString(""), 
			new Integer(83)
		}, {
			decodeString(""), 
			new Integer(78)
		}, {
			decodeString(""), 
			new Integer(79)
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			"", 
			""
		}, {
			"", 
			""
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}, {
			decodeString(""), 
			decodeString("")
		}
	};

	/**
	 * Transforms a string character by character and returns a new String of the same length. The
	 * character at position j is XORed with one of five constants, chosen by j modulo 5. The key
	 * therefore repeats every five characters, and the same input always gives the same output.
	 * Because XOR undoes itself, passing the result back through this method yields the original
	 * argument again. That property is what lets a maintainer encode new table text with this same
	 * routine.
	 */
	private static String decodeString(String s)
	{
		// toCharArray hands back a fresh array, so the loop can overwrite characters in place
		// without touching the caller's String. That matters because a String cannot be changed
		// once built.
		char c[] = s.toCharArray();
		// The loop stops once j reaches this length, so every character is visited once and in
		// order.
		int i = c.length;
		// j serves two purposes: it is the array index being rewritten, and its remainder modulo 5
		// picks the key value.
		int j = 0;
		// Each character is XORed with a repeating five-value key
		do
		{
			// Holds the key value for the current position only. It is reassigned on every pass,
			// because the key depends on where the character sits in the string.
			int l;
			// j only counts up from zero, so j % 5 always lies between 0 and 4 and one of the five
			// branches below always applies. For example, position 7 gives 7 % 5 = 2 and uses 106,
			// and position 10 wraps back to case 0 and uses 84.
			switch(j % 5)
			{
			case 0: // '\0'
				// Applies to positions 0, 5, 10 and so on.
				l = 84;
				break;

			case 1: // '\001'
				// Applies to positions 1, 6, 11 and so on.
				l = 80;
				break;

			case 2: // '\002'
				// Applies to positions 2, 7, 12 and so on.
				l = 106;
				break;

			case 3: // '\003'
				// Applies to positions 3, 8, 13 and so on.
				l = 46;
				break;

			// The only remainder left for this branch is 4, so it covers positions 4, 9, 14 and so
			// on.
			default:
				l = 30;
				break;
			}
			// The XOR of a char and an int produces an int, so the cast back to char is required
			// to store the result. All five key values are below 128, so only the low seven bits
			// of a character can change and any higher bits pass through as they were. As an
			// example, the character 'A' (65) at position 0 becomes 65 ^ 84 = 21. Running the XOR
			// on 21 with 84 again gives 65 back.
			c[j] = (char)(c[j] ^ l);
			// Advancing j moves to the next character and also steps the key to the next of the
			// five values.
			j++;
		} while(j < i);
		// Builds a new String from the rewritten array. The result has exactly as many characters
		// as the input.
		return new String(c);
	}

	/**
	 * ResourceBundle.getBundle creates the bundle through this public no-argument constructor
	 * using reflection. It must stay public and take no parameters, or the bundle for this locale
	 * cannot be loaded. The constructor does no work itself, because the contents come from the
	 * static table.
	 */
	public Resources_it()
	{
	}

}
