/*
 * Reads a disc number and an optional disc total from a disc-number tag value such as "1/5" or
 * "2-3". It uses the first run of digits found anywhere in the string. Both methods run the same
 * pattern again, and the total comes from the digits that follow a slash or a hyphen.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.util.Option;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class RegexBasedDiscNumberTagParser implements DiscNumberArtitactParser {
	/**
	 * yields either "1" or "1/5"
	 */
	private static final Pattern DISC_NUMBER_ARTIFACT_PARSER = Pattern.compile("(\\p{Digit}+)([/-](\\p{Digit}+))?");

	@Override
	public Option<Integer> getDiskNumber(String albumName) {
		Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);
		if (matcher.find()) {
			// Group 1 is the first digit run; "03 of 4" gives 3, because the text " of 4" is not a
			// separator form.
			String discNumber = matcher.group(1);
			if (null != discNumber) {
				return returnParsedInt(discNumber);
			}
		}
		return Option.none();
	}

	protected Option<Integer> returnParsedInt(String discNumber) {
		if (StringUtils.isNumeric(discNumber)) {
			return Option.some(Integer.parseInt(discNumber));
		}
		String convertToNumeric = com.talvolor.util.StringUtils.convertToNumeric(discNumber);
		if (null != convertToNumeric) {
			return Option.some(Integer.parseInt(convertToNumeric));
		}
		return Option.none();
	}

	@Override
	public Option<Integer> getMaxDiskNumber(String albumName) {
		Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);
		if (matcher.find()) {
			// Group 3 holds the digits after the separator: "1/5" gives 5, "2-3" gives 3, and "7"
			// gives none.
			String discNumberMax = matcher.group(3);
			if (null != discNumberMax) {
				return returnParsedInt(discNumberMax);
			}
		}
		return Option.none();
	}
}
