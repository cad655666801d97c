/*
 * Returns the lexed form of a pattern string, lexing each distinct string with the regex lexer
 * once and reusing the result after that.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.policy.fileorg.pattern.FileOrgPattern;
import com.talvolor.bliss.music.policy.fileorg.pattern.PatternLexerException;
import com.talvolor.bliss.music.policy.fileorg.pattern.RegexBasedFileOrgPatternLexer;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Lexes each distinct pattern once.
 */
class CachingPatternAccess {

	private final Map<String, FileOrgPattern> cache = Maps.newHashMap();

	/**
	 * Synchronised because every caller shares the one HashMap, which does not support
	 * unsynchronised concurrent writes.
	 */
	public synchronized FileOrgPattern get(final String pattern) throws PatternLexerException {
		if (pattern == null) {
			throw new PatternLexerException("No pattern specified");
		}
		FileOrgPattern fileOrgPattern = cache.get(pattern);
		// A failed lex throws before put, so nothing is cached and the next call lexes again.
		if (fileOrgPattern == null) {
			fileOrgPattern = FileOrgPattern.lex(pattern, new RegexBasedFileOrgPatternLexer());
			cache.put(pattern, fileOrgPattern);
		}
		return fileOrgPattern;
	}
}
