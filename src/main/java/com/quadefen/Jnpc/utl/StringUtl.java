/*
 * Splits a string at every occurrence of one separator character, keeping the empty pieces
 * between, before or after separators.
 */
package com.quadefen.Jnpc.utl;

import java.util.ArrayList;

public class StringUtl {
	/** Splits at every separator, e.g. "1.3.6.1" on '.' gives {"1", "3", "6", "1"}. */
	public static String[] split(String s, char separator) {
		ArrayList parts = new ArrayList();
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		// The text after the last separator is always added, so "a." gives {"a", ""} and "" gives
		// {""}.
		parts.add(s.substring(start));
		return (String[]) parts.toArray(new String[parts.size()]);
	}
}
