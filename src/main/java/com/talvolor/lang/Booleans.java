package com.talvolor.lang;

public class Booleans {

	/**
	 * The boolean the string spells, or the default when there is no string.
	 */
	public static boolean parseWithDefault(String string, boolean defaultValue) {
		return string == null ? defaultValue : Boolean.parseBoolean(string.trim());
	}
}
