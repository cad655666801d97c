/*
 * Turns a file-organisation pattern string into a list of Token objects. The whole string is first
 * checked against MATCHER_PATTERN. It is then scanned match by match with TOKENIZER_PATTERN.
 * Angle-bracket variables are looked up in the per-instance varTokens map and optionally
 * parameterised; '/' becomes a separator and other text a literal. A '?' joins the previous token
 * and the next one into a conditional, and text between two '|' is lexed recursively into a
 * TokenGroup. VARIABLES separately holds display syntax and descriptions for the variables.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern;

import com.talvolor.bliss.music.policy.fileorg.pattern.token.AlbumArtistToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.AlbumNameToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.ConditionalToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.DiscNumberToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.FileExtensionToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.GenreNameToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.GroupByStartStringsToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.LiteralToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.RawToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.SeparatorToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.Token;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.TokenGroup;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.TrackArtistToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.TrackNameToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.TrackNumberToken;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.YearToken;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses a matching regular expression to lex the input pattern.
 */
public class RegexBasedFileOrgPatternLexer implements FileOrgPatternLexer {

	public static final String PATTERN_CLOSE_VARIABLE = ">";
	public static final String PATTERN_OPEN_VARIABLE = "<";
	/**
	 * Variable names as written between the angle brackets, and the keys of varTokens. Names
	 * containing a space are also registered by putWhitespaceTokens with the space removed,
	 * replaced by '_' and replaced by '-', e.g. "album artist", "albumartist", "album_artist",
	 * "album-artist".
	 */
	public static final String VARIABLE_TRACKNAME = "track name";
	public static final String VARIABLE_TRACKNUMBER = "tracknumber";
	public static final String VARIABLE_ALBUM_ARTIST = "album artist";
	public static final String VARIABLE_ALBUM_NAME = "album name";
	public static final String VARIABLE_GENRE_NAME = "genre name";
	public static final String VARIABLE_TAG_FIELD = "tag field";
	public static final String VARIABLE_FILE_EXTENSION = "fileextension";
	public static final String VARIABLE_YEAR = "year";
	public static final String VARIABLE_DISCNUMBER = "discnumber";
	public static final String VARIABLE_TRACK_ARTIST = "track artist";
	public static final String VARIABLE_GROUP = "group";

	public static final String CONDITIONAL = "?";

	public static final String TOKEN_GROUP = "|";

	/**
	 * Wraps a name in the variable brackets, e.g. "year" gives "<year>". It builds the help text
	 * and lets lookupNonTerminal re-lex an argument that names a variable.
	 */
	public static String createToken(final String variable) {
		return PATTERN_OPEN_VARIABLE + variable + PATTERN_CLOSE_VARIABLE;
	}

	//@formatter:off
	public static final List<SyntaxAndDescription> VARIABLES = Lists.newArrayList();
	static {
		// Each multi-word name gets four entries, one per spelling that putWhitespaceTokens
		// registers. Nothing in this class reads these entries when lexing; lookup uses varTokens,
		// so the single "tag field" entry below sits beside four registered spellings.
		whitespaceTokens(VARIABLES, VARIABLE_ALBUM_ARTIST, "Album artist");
		whitespaceTokens(VARIABLES, VARIABLE_ALBUM_NAME, "Album name");
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_DISCNUMBER, 
				"Disc number, with no leading zeros. Optionally add \"n\" modifiers to dictate minimum length of disc number, e.g. " +
				createToken(VARIABLE_DISCNUMBER+":nn") + " for 01, 02, 10 etc"));
		whitespaceTokens(VARIABLES, VARIABLE_GENRE_NAME, "Genre");
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_FILE_EXTENSION, "Music file extension"));
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_GROUP + ":var,size", "Groups of 'size' by first character of 'var'. E.g. " + createToken(VARIABLE_GROUP+":album_artist,1") + " for A, B, C or " + createToken(VARIABLE_GROUP+":album_artist,3") + " for ABC, DEF"));
		whitespaceTokens(VARIABLES, VARIABLE_TRACKNAME, "Track name");
		whitespaceTokens(VARIABLES, VARIABLE_TRACK_ARTIST, "Track artist");
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_TRACKNUMBER, 
				"Track number, with no leading zeros. Optionally add \"n\" modifiers to dictate minimum length of tracknumber, e.g. " + 
				createToken(VARIABLE_TRACKNUMBER+":nn") + " for 01, 02, 10 etc or " + createToken(VARIABLE_TRACKNUMBER+":auto") + " to use the highest track number in album."));
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_YEAR, "The year of release"));
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_TAG_FIELD, 
				"A raw field to use in the tag. Requires a parameter denoting the name of the field, e.g. " +
				createToken(VARIABLE_TAG_FIELD.replaceAll(" ", "_")+":record_label") + " would insert the record label."));
	}
	//@formatter:on

	private static void whitespaceTokens(final List<SyntaxAndDescription> list, final String variable, final String descrPrefix) {
		list.add(new SyntaxAndDescription(variable, descrPrefix + " with spaces"));
		list.add(new SyntaxAndDescription(variable.replaceAll(" ", ""), descrPrefix + " without spaces"));
		list.add(new SyntaxAndDescription(variable.replaceAll(" ", "_"), descrPrefix + ", spaces replaced by underscores"));
		list.add(new SyntaxAndDescription(variable.replaceAll(" ", "-"), descrPrefix + ", spaces replaced by hyphens"));
	}
	/**
	 * Lets putWhitespaceTokens build one token per spelling: newToken(replacement) for the spaced,
	 * underscore and hyphen forms, and newToken() for the form without spaces.
	 */
	private interface SpaceSwitchableTokenFactory {
		Token newToken(String spaceReplacement);
		Token newToken();
	}

	/**
	 * A display pair of variable syntax and its description; the private constructor means only
	 * this class creates entries.
	 */
	public static class SyntaxAndDescription {
		public final String syntax;
		public final String description;
		private SyntaxAndDescription(final String variable, final String description) {
			this.syntax = variable;
			this.description = description;
		}
	}

	/**
	 * Fills varTokens with one token instance per accepted spelling. These instances are shared by
	 * every lex call on this lexer. A variable written with ':' arguments yields whatever
	 * parameterise returns for the shared token.
	 */
	public RegexBasedFileOrgPatternLexer() {
		putWhitespaceTokens(VARIABLE_TRACKNAME, new SpaceSwitchableTokenFactory() {

			@Override
			public Token newToken(final String spaceReplacement) {
				return new TrackNameToken(spaceReplacement);
			}

			@Override
			public Token newToken() {
				return new TrackNameToken();
			}
		});

		varTokens.put(VARIABLE_TRACKNUMBER, new TrackNumberToken());
		varTokens.put(VARIABLE_DISCNUMBER, new DiscNumberToken());
		varTokens.put(VARIABLE_YEAR, new YearToken());

		putWhitespaceTokens(VARIABLE_ALBUM_ARTIST, new SpaceSwitchableTokenFactory() {
			
			@Override
			public Token newToken(String spaceReplacement) {
				return new AlbumArtistToken(spaceReplacement);
			}
			
			@Override
			public Token newToken() {
				return new AlbumArtistToken();
			}
		});
		
		putWhitespaceTokens(VARIABLE_TRACK_ARTIST, new SpaceSwitchableTokenFactory() {
			
			@Override
			public Token newToken(String spaceReplacement) {
				return new TrackArtistToken(spaceReplacement);
			}
			
			@Override
			public Token newToken() {
				return new TrackArtistToken();
			}
		});
		
		putWhitespaceTokens(VARIABLE_ALBUM_NAME, new SpaceSwitchableTokenFactory() {
			
			@Override
			public Token newToken(String spaceReplacement) {
				return new AlbumNameToken(spaceReplacement);
			}
			
			@Override
			public Token newToken() {
				return new AlbumNameToken();
			}
		});
		putWhitespaceTokens(VARIABLE_GENRE_NAME, new SpaceSwitchableTokenFactory() {
			@Override
			public Token newToken(final String spaceReplacement) {
				return new GenreNameToken(spaceReplacement);
			}

			@Override
			public Token newToken() {
				return new GenreNameToken();
			}
		});

		putWhitespaceTokens(VARIABLE_TAG_FIELD, new SpaceSwitchableTokenFactory() {
			@Override
			public Token newToken(final String spaceReplacement) {
				return new RawToken(spaceReplacement);
			}

			@Override
			public Token newToken() {
				return new RawToken();
			}
		});
		
		varTokens.put(VARIABLE_FILE_EXTENSION, new FileExtensionToken());
		
		// Its evaluation needs the two parameters that "<group:var,size>" supplies through
		// parameterise.
		varTokens.put(VARIABLE_GROUP, new GroupByStartStringsToken());
	}

	/**
	 * Puts four spellings of one variable; the key without spaces gets the factory's no-argument
	 * token.
	 */
	private void putWhitespaceTokens(final String variable, final SpaceSwitchableTokenFactory factory) {
		varTokens.put(variable, factory.newToken(" "));
		varTokens.put(variable.replaceAll(" ", ""), factory.newToken());
		varTokens.put(variable.replaceAll(" ", "_"), factory.newToken("_"));
		varTokens.put(variable.replaceAll(" ", "-"), factory.newToken("-"));
	}

	/**
	 * Declared after the constructor, but as an instance field initialiser it is assigned before
	 * the constructor body runs, so the puts above see a live map.
	 */
	private final HashMap<String, Token> varTokens = Maps.newHashMap();

	// tokens matched:
	//	1. variable token: <fieldname>, marked by angle brackets, optionally with ':' arguments
	//	2. literal tokens, i.e. any run of text not containing '<', '/', '?' or '|'
	//	3. the separator '/', the conditional '?' and the group marker '|'
	private static final String TOKENIZER_PATTERN = 
			PATTERN_OPEN_VARIABLE + "([\\w -:,\\"+CONDITIONAL+"@©])+" + PATTERN_CLOSE_VARIABLE 
			+ "|[\\w\\W&&[^</"+CONDITIONAL+TOKEN_GROUP+"]]+"
			+ "|/|\\"+CONDITIONAL+"|\\|";

	//what the whole pattern must match
	private static final String MATCHER_PATTERN = "^("+TOKENIZER_PATTERN+")*$"; 

	@Override
	public List<Token> lex(final String pattern) throws PatternLexerException {
		// The whole-string check has to come first. Matcher.find skips characters that start no
		// match, so without it the '<' in "<bad" would be silently dropped and "bad" lexed as a
		// literal.
		validatePattern(pattern);

		// A fresh Matcher per call, because tokenForString moves its region when it consumes a
		// group.
		final Matcher matcher = createMatcher(pattern);
		try {
			return lex(pattern, matcher);
		} catch (RuntimeException e) {
			throw new PatternLexerException("Problem while parsing " + pattern + " " + 
					(e.getMessage()!=null ? ": " + e.getMessage() : ""), e);
		}
	}

	/**
	 * Walks the matches in order. Helpers advance the same matcher: conditional consumes the match
	 * after '?', and a group moves the region past its closing '|'. The loop therefore resumes
	 * after whatever they used.
	 */
	private List<Token> lex(final String pattern, final Matcher matcher) throws InvalidPatternException, PatternLexerException {
		final List<Token> tokenList = Lists.newArrayList();
		while (matcher.find()) {
			final String matchedText = matcher.group(0);
			if (matchedText.equals(CONDITIONAL)) {
				// '?' binds the token just lexed to the next one; e.g. "<year>?-" gives
				// ConditionalToken(YearToken, LiteralToken "-"). With no previous token,
				// remove(-1) throws IndexOutOfBoundsException, which the public lex wraps.
				final Token previous = tokenList.remove(tokenList.size() - 1);
				tokenList.add(conditional(pattern, previous, matcher));
			} else {
				tokenList.add(tokenForString(pattern, matcher, matchedText));
			}
		}

		return tokenList;
	}

	private Token tokenForString(final String pattern, Matcher matcher, final String matchedText) throws InvalidPatternException, PatternLexerException {
		if (matchedText.isEmpty()) {
			throw new InvalidPatternException(pattern);
		}

		//find group
		if (matchedText.equals(TOKEN_GROUP)) {
			// The group body is the text between this '|' and the next one, lexed as a separate
			// pattern, so groups cannot nest. For "a|<year>/x|b", end() is 2 and the rest is
			// "<year>/x|b". The next '|' is at 8, so the body is "<year>/x" and the region
			// restarts at 11, where the next find returns "b".
			final int lastCharMatchedIndex = matcher.end();
			final String fromLastMatchToEnd = pattern.substring(lastCharMatchedIndex);
			final int nextTokenGroupIndex = fromLastMatchToEnd.indexOf(TOKEN_GROUP);
			if (-1 == nextTokenGroupIndex) {
				throw new PatternLexerException("Could not find a terminating '" + TOKEN_GROUP + "' for group starting |" + fromLastMatchToEnd + ". " +
						"Each '" + TOKEN_GROUP + "' must have a second '" + TOKEN_GROUP + "' to close the group.");
			}
			final String tokenGroup = fromLastMatchToEnd.substring(0, nextTokenGroupIndex);
			// Matcher.region resets and returns the same matcher. Only the local variable is
			// reassigned, yet the caller's loop continues from the new region start.
			matcher = matcher.region(lastCharMatchedIndex + nextTokenGroupIndex + 1, matcher.regionEnd());
			return new TokenGroup(lex(tokenGroup));
		}

		if (matchedText.startsWith(PATTERN_OPEN_VARIABLE)) {
			//from the variables map
			return lookupNonTerminal(matchedText);
		} 
		// Anything that is not a group, a variable or '/' is a literal. This includes a '?'
		// reached as the result of another '?', as in "a??".
		if (matchedText.equals("/")) {
			return new SeparatorToken();
		} else {
			return new LiteralToken(matchedText);
		}
	}

	/**
	 * Takes the match right after '?' as the result, so a '|' there makes a whole group the
	 * result. If the '?' ends the pattern there is no result and the pattern is rejected.
	 */
	private Token conditional(final String pattern, final Token previous, final Matcher matcher) throws PatternLexerException {
		if (matcher.find()) {
			final String matchedText = matcher.group(0);
			return new ConditionalToken(previous, tokenForString(pattern, matcher, matchedText));
		}
		throw new InvalidPatternException("Conditional for " + previous + " didn't have a subsequent result, syntax: token" + CONDITIONAL + "result");
	}

	private void validatePattern(final String pattern) throws InvalidPatternException {
		if (!pattern.matches(MATCHER_PATTERN)) {
			throw new InvalidPatternException(pattern);
		}
	}

	private Token lookupNonTerminal(final String substring) throws PatternLexerException {
		// substringBetween takes the text between the first '<' and the following '>', e.g.
		// "group:album_artist,1". Only the part before the first ':' names the variable, and only
		// the part after it is read as arguments; text after a second ':' is not used.
		final String varVariable = StringUtils.substringBetween(substring, PATTERN_OPEN_VARIABLE, PATTERN_CLOSE_VARIABLE);
		final String[] tokenAndArgs = varVariable.split(":");        
		final String tokenString = tokenAndArgs[0];
		if (!varTokens.containsKey(tokenString)) {
			throw new InvalidPatternException("Unrecognised variable: " + tokenString);
		}
		final Token token = varTokens.get(tokenString);
		if (tokenAndArgs.length > 1) {
			final String args = tokenAndArgs[1];
			final List<Token> parameterTokens = Lists.newArrayList();
			// Arguments are comma-separated. One that is itself a registered name is lexed as that
			// variable, and anything else as a pattern of its own. For "<group:album_artist,1>"
			// this gives [AlbumArtistToken built with "_", LiteralToken "1"]. Each lex call
			// validates its argument.
			for (final String parameter : args.split(",")) {
				if (varTokens.containsKey(parameter)) {
					parameterTokens.addAll(lex(createToken(parameter)));
				} else {
					parameterTokens.addAll(lex(parameter));
				}
			}

			return token.parameterise(parameterTokens);
		}
		return token;
	}

	private Matcher createMatcher(final String pattern) {
		final Pattern regex = Pattern.compile(TOKENIZER_PATTERN);

		final Matcher matcher = regex.matcher(pattern);
		return matcher;
	}
}
