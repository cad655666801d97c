/*
 * Produces a bucket name from the first character of another token's value. The lexer registers an
 * empty instance, and parameterise replaces it with one holding exactly two tokens: the value to
 * group by and the group size. Evaluation uppercases the first character and splits the upper-case
 * alphabet list or the digit list into chunks of that size with Lists.partition. It returns the
 * chunk holding the character, joined; per the lexer's help text, size 3 turns a value starting
 * with 'd' into "DEF".
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupByStartStringsToken extends FilesystemSensitiveToken {

	private final List<? extends Token> params; 
	
	public GroupByStartStringsToken() {
		this(ImmutableList.<Token>of());
	}
	
	private GroupByStartStringsToken(final List<? extends Token> tokens) {
		this.params = tokens;
	}

	@Override
	public String evaluateUnrestricted(final Album album, final Track track) throws IOException, InvalidPropertyException {
		// On the unparameterised instance params is empty, so get(0) throws
		// IndexOutOfBoundsException.
		final String toGroupBy = params.get(0).evaluate(album, track);
		if (null==toGroupBy || toGroupBy.length()==0) {
			throw new UnsetPropertyException("Couldn't group by " + params.get(0).getClass().getSimpleName() + 
					" because it returned an empty result", track);
		}
		final String groupSizeString = params.get(1).evaluate(album, track);
		final int groupSize;
		try {
			// The size token is evaluated per track and must parse as an int. A size of 0 or less
			// passes here but makes Lists.partition throw IllegalArgumentException.
			groupSize = Integer.parseInt(groupSizeString);
		} catch (final NumberFormatException e) {
			throw new UnsetPropertyException("Couldn't group because group size was " + groupSizeString + " but should be a number", track);
		}
		final String firstChar = "" + toGroupBy.charAt(0);
		// isAlpha also accepts letters outside the list, so membership is checked as well. A
		// letter whose upper case is not listed falls through to the fixed bucket.
		if (StringUtils.isAlpha(firstChar) && com.talvolor.util.StringUtils.ALPHABETIC_CHARS_UPPER_CASE.contains(firstChar.toUpperCase())) {
			return findGroup(groupSize, firstChar.toUpperCase(), com.talvolor.util.StringUtils.ALPHABETIC_CHARS_UPPER_CASE);
		} else if (StringUtils.isNumeric(firstChar) && com.talvolor.util.StringUtils.DIGITS.contains(firstChar)) {
			return findGroup(groupSize, firstChar.toUpperCase(), com.talvolor.util.StringUtils.DIGITS);
		}
		// Any other first character, a letter or digit that no group holds included, gets this
		// fixed bucket name.
		return "[)%+";
	}
	
	private String findGroup(final int groupSize, final String firstChar, final List<String> source) {
		final List<List<String>> groups = Lists.partition(source, groupSize);
		// Iterables.find throws NoSuchElementException when no partition holds the character, so
		// callers check first that the source holds it.
		return Joiner.on("").join(Iterables.find(groups, new Predicate<List<String>>() {
			@Override
			public boolean apply(final List<String> input) {
				return input.contains(firstChar);
			}
		}));
	}
	
	@Override
	public Token parameterise(final List<? extends Token> parameters) {
		// Counted after the lexer has lexed the arguments, so an argument that lexes into several
		// tokens changes the count.
		if (parameters.size()!=2) {
			throw new IllegalArgumentException("Expected two arguments to " + getClass().getSimpleName());
		}
		return new GroupByStartStringsToken(parameters);
	}
}
