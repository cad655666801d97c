/*
 * Reads a disc number, and an optional disc count after a slash, from an album title such as "Hits
 * CD 2/3" using one case-insensitive pattern; each lookup rescans the title on its own.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.util.Option;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

class RegexBasedAlbumNameParser implements DiscNumberArtitactParser {
	/**
	 * Group 2 holds the disc token, group 3 its Roman part and group 5 the single digit after a
	 * slash, so "CD 2/3" gives 2 and 3.
	 */
	private static final Pattern DISC_NUMBER_ARTIFACT_PARSER = Pattern.compile("(CD|Disc|Disk) ?(\\p{Digit}|one|two|three|four|five|six|seven|eight|nine|ten|(IX|IV|VI{0,3}|I{1,3}))(/(\\p{Digit}))?", Pattern.CASE_INSENSITIVE);

	@Override
	public Option<Integer> getDiskNumber(String albumName) {

		Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);

		if (matcher.find()) {
			String discNumber = matcher.group(2);
			if (discNumber != null) {
				return returnParsedInt(discNumber);
			}
		}

		return Option.none();
	}

	protected Option<Integer> returnParsedInt(String discNumber) {
		// Digit tokens parse directly, while word and Roman tokens go to the text conversion, and
		// a null result from it yields none.
		if (StringUtils.isNumeric(discNumber)) {
			return Option.some(Integer.parseInt(discNumber));
		}
		String convertToNumeric = com.talvolor.util.StringUtils.convertToNumeric(discNumber);
		if (convertToNumeric != null) {
			return Option.some(Integer.parseInt(convertToNumeric));
		}
		return Option.none();
	}

	@Override
	public Option<Integer> getMaxDiskNumber(String albumName) {
		Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);

		if (matcher.find()) {
			// Without a slash suffix group 5 is null.
			String discNumberMax = matcher.group(5);
			if (discNumberMax != null) {
				return returnParsedInt(discNumberMax);
			}
		}

		return Option.none();

	}

}
