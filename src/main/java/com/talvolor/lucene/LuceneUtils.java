package com.talvolor.lucene;

public class LuceneUtils {

	private static final String SPECIAL_CHARACTERS = "\\+-!():^[]\"{}~*?|&/";

	/**
	 * Escapes with a backslash each character that Lucene's query syntax gives a meaning to, so
	 * that the text is searched for as it is.
	 */
	public static String escapeLuceneQuery(String query) {
		StringBuilder escaped = new StringBuilder(query.length());
		for (char c : query.toCharArray()) {
			if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}
}
