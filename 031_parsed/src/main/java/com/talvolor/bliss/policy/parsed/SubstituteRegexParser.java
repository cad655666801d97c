package com.talvolor.bliss.policy.parsed;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Parses replacement text such as "$1\U$2\E\L$3\E": "$n" is group n, "\U" and "\L" upper or lower
 * case the text up to the next "\E" (or the end), and a backslash before any other character
 * writes that character.
 */
public class SubstituteRegexParser {

	public RegexExpressions.SubstituteRegex parseToExpression(final String replacement) {
		final int[] position = {0};
		final List<RegexExpressions.Part> parts = parseParts(replacement, position, false);
		return new RegexExpressions.SubstituteRegex(parts);
	}

	private List<RegexExpressions.Part> parseParts(final String text, final int[] position, final boolean inCaseChange) {
		final List<RegexExpressions.Part> parts = Lists.newArrayList();
		final StringBuilder literal = new StringBuilder();
		while (position[0] < text.length()) {
			final char c = text.charAt(position[0]);
			if (c == '\\' && position[0] + 1 < text.length()) {
				final char next = text.charAt(position[0] + 1);
				position[0] += 2;
				if (next == 'U' || next == 'L') {
					flush(literal, parts);
					parts.add(new RegexExpressions.CaseChange(next == 'U', parseParts(text, position, true)));
				} else if (next == 'E') {
					if (inCaseChange) {
						flush(literal, parts);
						return parts;
					}
				} else {
					literal.append(next);
				}
			} else if (c == '$' && position[0] + 1 < text.length() && Character.isDigit(text.charAt(position[0] + 1))) {
				flush(literal, parts);
				int end = position[0] + 1;
				while (end < text.length() && Character.isDigit(text.charAt(end))) {
					end++;
				}
				parts.add(new RegexExpressions.GroupReference(Integer.parseInt(text.substring(position[0] + 1, end))));
				position[0] = end;
			} else {
				literal.append(c);
				position[0]++;
			}
		}
		flush(literal, parts);
		return parts;
	}

	private static void flush(final StringBuilder literal, final List<RegexExpressions.Part> parts) {
		if (literal.length() > 0) {
			parts.add(new RegexExpressions.Literal(literal.toString()));
			literal.setLength(0);
		}
	}
}
