/*
 * Pulls a disc number and an optional disc total out of free album-name text, such as "Best Of CD
 * 2/3". Only the first marker that find() locates is used. Digit tokens are parsed directly, while
 * word and Roman tokens go through a shared converter, and a token that cannot be converted yields
 * none.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.util.Option;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class RegexBasedDiscNumberAlbumNameParser implements DiscNumberArtitactParser {
	/**
	 * yields eg CD 1 or CD 1/2
	 */
	private static final Pattern DISC_NUMBER_ARTIFACT_PARSER = Pattern
			.compile("(CD|Disc|Disk) ?(\\p{Digit}+|one|two|three|four|five|six|seven|eight|nine|ten|(IX|IV|VI{1,3}|V|I{1,3}))(/(\\p{Digit}))?",
					Pattern.CASE_INSENSITIVE);

	@Override
	public Option<Integer> getDiskNumber(String albumName) {
		Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);
		if (matcher.find()) {
			// Group 2 is the disc token, so for "Disc IV" it is "IV". Group 3 is the nested Roman
			// alternative inside group 2, which is why the total comes later as group 5.
			String discNumber = matcher.group(2);
			if (null != discNumber) {
				return returnParsedInt(discNumber);
			}
		}
		return Option.none();
	}

	/**
	 * A pure digit string is parsed directly. Any other token is given to the converter, and a
	 * null from the converter means no number. A digit run too long for an int makes parseInt
	 * throw NumberFormatException.
	 */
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
			// Group 5 is the single digit after a slash, so "CD 2/3" gives 3. When there is no
			// slash part the group is null and none is returned.
			String discNumberMax = matcher.group(5);
			if (null != discNumberMax) {
				return returnParsedInt(discNumberMax);
			}
		}
		return Option.none();
	}
}
