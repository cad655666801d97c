package com.talvolor.bliss.policy.parsed;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a regex replacement, e.g. "$1\U$2\E": group references, literal text and case
 * changes (\U upper case, \L lower case, each up to \E).
 */
public final class RegexExpressions {

	private RegexExpressions() {
	}

	/**
	 * One piece of replacement text, written for a single match.
	 */
	public interface Part {
		void append(Matcher match, StringBuilder out);
	}

	public static final class Literal implements Part {
		private final String text;

		public Literal(final String text) {
			this.text = text;
		}

		@Override
		public void append(final Matcher match, final StringBuilder out) {
			out.append(text);
		}
	}

	public static final class GroupReference implements Part {
		private final int group;

		public GroupReference(final int group) {
			this.group = group;
		}

		@Override
		public void append(final Matcher match, final StringBuilder out) {
			// A group that took no part in the match writes nothing.
			final String value = match.group(group);
			if (value != null) {
				out.append(value);
			}
		}
	}

	public static final class CaseChange implements Part {
		private final boolean upper;
		private final List<Part> parts;

		public CaseChange(final boolean upper, final List<? extends Part> parts) {
			this.upper = upper;
			this.parts = ImmutableList.copyOf(parts);
		}

		@Override
		public void append(final Matcher match, final StringBuilder out) {
			final StringBuilder inner = new StringBuilder();
			for (final Part part : parts) {
				part.append(match, inner);
			}
			out.append(upper ? inner.toString().toUpperCase(Locale.ROOT) : inner.toString().toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * A whole replacement: every match of the find pattern is replaced by the parts written for
	 * it.
	 */
	public static final class SubstituteRegex {
		private final List<Part> parts;

		public SubstituteRegex(final List<? extends Part> parts) {
			this.parts = ImmutableList.copyOf(parts);
		}

		/**
		 * Null input gives null.
		 */
		public String eval(final Pattern find, final String input) {
			if (input == null) {
				return null;
			}
			final Matcher matcher = find.matcher(input);
			final StringBuilder out = new StringBuilder();
			int last = 0;
			while (matcher.find()) {
				out.append(input, last, matcher.start());
				for (final Part part : parts) {
					part.append(matcher, out);
				}
				last = matcher.end();
			}
			out.append(input.substring(last));
			return out.toString();
		}
	}
}
