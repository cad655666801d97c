package com.talvolor.bliss.music.policy.fileorg.pattern;

import com.talvolor.bliss.music.policy.fileorg.pattern.token.Token;

import java.util.List;

/**
 * Turns a file organisation pattern, e.g. "&lt;album_artist&gt;/&lt;album_name&gt;", into tokens.
 */
public interface FileOrgPatternLexer {

	List<Token> lex(String pattern) throws PatternLexerException;
}
