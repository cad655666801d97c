package com.talvolor.util;

public class RegexUtils {

	private static final String METACHARACTERS = "\\^$.|?*+()[]{}";

	/**
	 * Escapes each regex metacharacter with a backslash (rather than quoting the whole text with
	 * \Q...\E), so that the result can still be edited as a pattern.
	 */
	public static String escapeWithoutQuoting(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (METACHARACTERS.indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}
}
