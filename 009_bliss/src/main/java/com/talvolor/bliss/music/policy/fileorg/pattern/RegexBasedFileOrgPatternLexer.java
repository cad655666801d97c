/*
 * Turns a file-organisation pattern string into a list of Token objects. The public lex first
 * checks the whole string against MATCHER_PATTERN, then walks the TOKENIZER_PATTERN matches one by
 * one. Variables in angle brackets are looked up in varTokens and, when arguments follow a colon,
 * parameterised with tokens lexed from those arguments. A "/" becomes a separator, and a "?" joins
 * the previous token and the next one into a ConditionalToken. Text between two "|" is lexed again
 * on its own and becomes a TokenGroup. The static VARIABLES list only describes the accepted
 * syntax and has to be kept in step with the keys the constructor registers.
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

import org.apache.commons.lang.StringUtils;

public class RegexBasedFileOrgPatternLexer implements FileOrgPatternLexer {

	public static final String PATTERN_CLOSE_VARIABLE = ">";
	public static final String PATTERN_OPEN_VARIABLE = "<";

	/**
	 * Wraps a variable name in the angle brackets, e.g. "year" gives "<year>"; lookupNonTerminal
	 * uses this to lex an argument that names a known variable as a variable rather than as
	 * literal text.
	 */
	public static String createToken(String variable) {
		return PATTERN_OPEN_VARIABLE + variable + PATTERN_CLOSE_VARIABLE;
	}

	public static final String VARIABLE_TRACKNAME = "track name";
	public static final String VARIABLE_TRACKNUMBER = "tracknumber";
	public static final String VARIABLE_ALBUM_ARTIST = "album artist";
	public static final String VARIABLE_ALBUM_NAME = "album name";
	public static final String VARIABLE_GENRE_NAME = "genre name";
	public static final String VARIABLE_FILE_EXTENSION = "fileextension";
	public static final String VARIABLE_YEAR = "year";
	public static final String VARIABLE_DISCNUMBER = "discnumber";
	public static final String VARIABLE_TRACK_ARTIST = "track artist";
	public static final String VARIABLE_GROUP = "group";

	public static final String CONDITIONAL = "?";
	public static final String TOKEN_GROUP = "|";

	public static final List<SyntaxAndDescription> VARIABLES = Lists
			.newArrayList();

	/**
	 * Adds four syntax entries for a multi-word variable, e.g. "album artist" yields "album
	 * artist", "albumartist", "album_artist" and "album-artist", matching the four keys
	 * putWhitespaceTokens registers.
	 */
	private static void whitespaceTokens(List<SyntaxAndDescription> list,
			String variable, String descrPrefix) {
		list.add(new SyntaxAndDescription(variable, descrPrefix
				+ " with spaces"));
		list.add(new SyntaxAndDescription(variable.replaceAll(" ", ""),
				descrPrefix + " without spaces"));
		list.add(new SyntaxAndDescription(variable.replaceAll(" ", "_"),
				descrPrefix + ", spaces replaced by underscores"));
		list.add(new SyntaxAndDescription(variable.replaceAll(" ", "-"),
				descrPrefix + ", spaces replaced by hyphens"));
	}

	static {
		// NB this must agree with the variables below
		whitespaceTokens(VARIABLES, VARIABLE_ALBUM_ARTIST, "Album artist");
		whitespaceTokens(VARIABLES, VARIABLE_ALBUM_NAME, "Album name");
		// A ":nn" modifier reaches the token through lookupNonTerminal as a literal parameter
		// "nn", because "nn" is not a varTokens key.
		VARIABLES
				.add(new SyntaxAndDescription(
						VARIABLE_DISCNUMBER,
						"Disc number, with no leading zeros. Optionally add \"n\" modifiers to dictate minimum length of disc number, e.g. <discnumber:nn> for 01, 02, 10 etc"));
		whitespaceTokens(VARIABLES, VARIABLE_GENRE_NAME, "Genre");
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_FILE_EXTENSION,
				"Music file extension"));
		// In "<group:album_artist,1>" the argument "album_artist" is a varTokens key and is lexed
		// as "<album_artist>", while "1" is lexed as a literal.
		VARIABLES
				.add(new SyntaxAndDescription(
						VARIABLE_GROUP + ":var,size",
						"Groups of 'size' by first character of 'var'. E.g. <group:album_artist,1> for A, B, C or <group:album_artist,3> for ABC, DEF"));
		whitespaceTokens(VARIABLES, VARIABLE_TRACKNAME, "Track name");
		whitespaceTokens(VARIABLES, VARIABLE_TRACK_ARTIST, "Track artist");
		VARIABLES
				.add(new SyntaxAndDescription(
						VARIABLE_TRACKNUMBER,
						"Track number, with no leading zeros. Optionally add \"n\" modifiers to dictate minimum length of tracknumber, e.g. <tracknumber:nn> for 01, 02, 10 etc or <tracknumber:auto> to use the highest track number in album."));
		VARIABLES.add(new SyntaxAndDescription(VARIABLE_YEAR, "Year"));
	}

	/**
	 * Read-only syntax/description pair; the constructor is private, so only this class fills
	 * VARIABLES.
	 */
	public static class SyntaxAndDescription {
		public final String syntax;
		public final String description;

		private SyntaxAndDescription(String variable, String description) {
			this.syntax = variable;
			this.description = description;
		}
	}

	/**
	 * newToken(replacement) builds the variant whose spaces are shown as the given string, and
	 * newToken() builds the variant with spaces removed.
	 */
	private interface SpaceSwitchableTokenFactory {
		Token newToken(String replacement);

		Token newToken();
	}

	/**
	 * Alternatives, tried in order: a "<...>" variable made of word characters, spaces, colons,
	 * commas or "?"; a run of any characters other than <, /, ? and |; or a single "/", "?" or
	 * "|". For example "<album artist>/<track name>.<fileextension>" matches as "<album artist>",
	 * "/", "<track name>", "." and "<fileextension>".
	 */
	private final static String TOKENIZER_PATTERN = PATTERN_OPEN_VARIABLE
			+ "([\\w :,\\" + CONDITIONAL + "])+" + PATTERN_CLOSE_VARIABLE
			+ "|[\\w\\W&&[^</" + CONDITIONAL + TOKEN_GROUP + "]]+" + "|/|\\"
			+ CONDITIONAL + "|\\" + TOKEN_GROUP;

	/*
	 * Assemble the tokenizer and validating patterns from the individual parts.
	 * Validating pattern doesn't understand the importance of paired braces.
	 * Tokens are:
	 * 
	 * PATTERN_OPEN_VARIABLE + "a word/words" + PATTERN_CLOSE_VARIABLE or ? or |
	 * or /, or characters that are not <, /, ? or |
	 */
	private final static String MATCHER_PATTERN = "^" + "("
			+ PATTERN_OPEN_VARIABLE + "([\\w :,\\" + CONDITIONAL + "])+"
			+ PATTERN_CLOSE_VARIABLE + "|[\\w\\W&&[^</" + CONDITIONAL
			+ TOKEN_GROUP + "]]+|/" + "|\\" + CONDITIONAL + "|\\"
			+ TOKEN_GROUP + ")*" + "$";

	/**
	 * Keys are the exact text between the brackets before any colon. Each key holds one token
	 * instance, and lookupNonTerminal returns that same instance whenever the variable has no
	 * arguments.
	 */
	private final HashMap<String, Token> varTokens = Maps.newHashMap();

	public RegexBasedFileOrgPatternLexer() {
		// NB keys must agree with the whitespace variables above
		putWhitespaceTokens(VARIABLE_TRACKNAME,
				new SpaceSwitchableTokenFactory() {
					public Token newToken(String replacement) {
						return new TrackNameToken(replacement);
					}

					public Token newToken() {
						return new TrackNameToken();
					}
				});
		varTokens.put(VARIABLE_TRACKNUMBER, new TrackNumberToken());
		varTokens.put(VARIABLE_DISCNUMBER, new DiscNumberToken());
		varTokens.put(VARIABLE_YEAR, new YearToken());

		putWhitespaceTokens(VARIABLE_ALBUM_ARTIST,
				new SpaceSwitchableTokenFactory() {
					public Token newToken(String replacement) {
						return new AlbumArtistToken(replacement);
					}

					public Token newToken() {
						return new AlbumArtistToken();
					}
				});
		putWhitespaceTokens(VARIABLE_TRACK_ARTIST,
				new SpaceSwitchableTokenFactory() {
					public Token newToken(String replacement) {
						return new TrackArtistToken(replacement);
					}

					public Token newToken() {
						return new TrackArtistToken();
					}
				});
		putWhitespaceTokens(VARIABLE_ALBUM_NAME,
				new SpaceSwitchableTokenFactory() {
					public Token newToken(String replacement) {
						return new AlbumNameToken(replacement);
					}

					public Token newToken() {
						return new AlbumNameToken();
					}
				});
		putWhitespaceTokens(VARIABLE_GENRE_NAME,
				new SpaceSwitchableTokenFactory() {
					public Token newToken(String replacement) {
						return new GenreNameToken(replacement);
					}

					public Token newToken() {
						return new GenreNameToken();
					}
				});
		varTokens.put(VARIABLE_FILE_EXTENSION, new FileExtensionToken());
		varTokens.put(VARIABLE_GROUP, new GroupByStartStringsToken());
	}

	private void putWhitespaceTokens(String variable,
			SpaceSwitchableTokenFactory factory) {
		// The original spelling keeps its spaces, so it is built with " " as the replacement.
		varTokens.put(variable, factory.newToken(" "));
		varTokens.put(variable.replaceAll(" ", ""), factory.newToken());
		varTokens.put(variable.replaceAll(" ", "_"), factory.newToken("_"));
		varTokens.put(variable.replaceAll(" ", "-"), factory.newToken("-"));
	}

	@Override
	public List<Token> lex(String pattern) throws PatternLexerException {
		validatePattern(pattern);
		Matcher matcher = createMatcher(pattern);

		// Runtime exceptions are rewrapped with the pattern text. One example is the
		// IndexOutOfBoundsException from a "?" at the very start, where there is no previous token
		// to remove.
		try {
			return lex(pattern, matcher);
		} catch (RuntimeException e) {
			throw new PatternLexerException(
					"Problem while parsing "
							+ pattern
							+ " "
							+ (e.getMessage() != null ? ": " + e.getMessage()
									: ""), e);
		}
	}

	/**
	 * The tokenizer regex is compiled again on each call, including each recursive lex of a group
	 * or argument.
	 */
	private Matcher createMatcher(String pattern) {
		Pattern regex = Pattern
				.compile(TOKENIZER_PATTERN);
		Matcher matcher = regex.matcher(pattern);
		return matcher;
	}

	/**
	 * Runs find() until the matcher is exhausted. A "?" consumes the next match itself, and a "|"
	 * moves the matcher past its group, so the loop resumes after whatever those consumed.
	 */
	private List<Token> lex(String pattern, Matcher matcher)
			throws InvalidPatternException, PatternLexerException {
		List<Token> tokenList = Lists.newArrayList();
		while (matcher.find()) {
			String string = matcher.group(0);
			if (string.equals(CONDITIONAL)) {
				// "<year>?x" gives the tokens year and "?", so year is removed and replaced by
				// ConditionalToken(year, literal "x").
				Token previous = tokenList.remove(tokenList.size() - 1);
				tokenList.add(conditional(pattern, previous, matcher));
				continue;
			}

			Token token = tokenForString(pattern, matcher, string);
			tokenList.add(token);
		}
		return tokenList;
	}

	private Token tokenForString(String pattern, Matcher matcher, String string)
			throws InvalidPatternException, PatternLexerException {
		Token token;

		if (string.isEmpty())
			throw new InvalidPatternException(pattern);
		else if (string.equals(TOKEN_GROUP)) {
			/* Try to pull out the token group */
			int lastCharMatchedIndex = matcher.end();
			String fromLastMatchToEnd = pattern.substring(lastCharMatchedIndex);
			int nextTokenGroupIndex = fromLastMatchToEnd.indexOf(TOKEN_GROUP);
			if (-1 == nextTokenGroupIndex)
				throw new PatternLexerException(
						"Could not find a terminating '"
								+ TOKEN_GROUP
								+ "' for group starting |"
								+ fromLastMatchToEnd
								+ ". Each '|' must have a second '|' to close the group.");
			String tokenGroup = fromLastMatchToEnd.substring(0,
					nextTokenGroupIndex);
			// The region is set on the matcher object the calling loop is using, so that loop's
			// next find() starts after the closing "|". For "a|<year>/|b": end() is 2, the closing
			// "|" is at offset 7 of "<year>/|b", and the region starts at 2+7+1=10, which is "b".
			matcher = matcher.region(lastCharMatchedIndex + nextTokenGroupIndex
					+ 1, matcher.regionEnd());
			// The public lex validates and tokenises the group text on its own, so errors inside a
			// group are reported against that text.
			token = new TokenGroup(lex(tokenGroup));
		} else if (string.startsWith(PATTERN_OPEN_VARIABLE)) {
			token = lookupNonTerminal(string);
		} else if (string.equals("/"))
			token = new SeparatorToken();
		else
			token = new LiteralToken(string);
		return token;
	}

	/**
	 * The result is whatever the next match becomes through tokenForString, so it can be a
	 * variable, a literal, a separator or a whole "|...|" group.
	 */
	private Token conditional(String pattern, Token previous, Matcher matcher)
			throws PatternLexerException {
		/* Next token becomes the conditional */
		if (matcher.find()) {
			String string = matcher.group(0);
			return new ConditionalToken(previous, tokenForString(pattern,
					matcher, string));
		} else
			throw new InvalidPatternException("Conditional for " + previous
					+ " didn't have a subsequent result, syntax: token"
					+ CONDITIONAL + "result");
	}

	/**
	 * The "*" accepts any sequence of tokenizer alternatives, including none. It does not check
	 * that each "|" has a partner; tokenForString checks that.
	 */
	private void validatePattern(String pattern) throws InvalidPatternException {
		if (!pattern.matches(MATCHER_PATTERN))
			throw new InvalidPatternException(pattern);
	}

	/**
	 * For "<group:album_artist,1>": the text between the brackets is "group:album_artist,1", the
	 * split on ":" gives "group" and "album_artist,1", and the split on "," gives the parameters
	 * "album_artist" (lexed as "<album_artist>") and "1" (lexed as a literal). Only the first two
	 * colon-separated parts are read.
	 */
	private Token lookupNonTerminal(String substring)
			throws PatternLexerException {
		substring = StringUtils.substringBetween(substring,
				PATTERN_OPEN_VARIABLE, PATTERN_CLOSE_VARIABLE);
		String[] tokenAndArgs = substring.split(":");
		String tokenString = tokenAndArgs[0];
		if (!varTokens.containsKey(tokenString))
			throw new InvalidPatternException("Unrecognised variable: "
					+ tokenString);
		Token token = varTokens.get(tokenString);

		if (tokenAndArgs.length > 1) {
			String args = tokenAndArgs[1];
			List<Token> parameterTokens = Lists.newArrayList();
			for (String parameter : args.split(",")) {
				if (varTokens.containsKey(parameter))
					parameterTokens.addAll(lex(createToken(parameter)));
				else
					parameterTokens.addAll(lex(parameter));
			}
			// parameterise receives the parameter tokens flattened into one list, in argument
			// order.
			return token.parameterise(parameterTokens);
		} else
			return token;
	}
}
