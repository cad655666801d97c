/*
 * Reads a disc number, and optionally a disc count, from tag values such as "2", "1/2" or "3-4".
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.util.Option;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

class RegexBasedDiscNumberTagParser implements DiscNumberArtitactParser {

    /**
     * Group 1 is the first run of ASCII digits. Group 3 is the digits after a slash or hyphen that
     * directly follows it.
     */
    private static final Pattern DISC_NUMBER_ARTIFACT_PARSER = Pattern.compile("(\\p{Digit}+)([/-](\\p{Digit}+))?");

    /* (non-Javadoc)
     * @see com.talvolor.bliss.music.conceptual.model.DiscNumberArtitactParser#getDiskNumber(java.lang.String)
     */
    @Override
    public Option<Integer> getDiskNumber(String albumName) {
        // Only the first digit run counts. Example: "Disc 12 of 14" gives 12 and no maximum, since
        // " of " is neither a slash nor a hyphen.
        Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);
        if (matcher.find()) {
            String discNumber = matcher.group(1);
            if (discNumber != null) {
                return returnParsedInt(discNumber);
            }
        }
        return Option.none();
    }

    /**
     * Matched groups contain only digits, so the numeric branch is taken. A digit run too long for
     * int makes Integer.parseInt throw NumberFormatException.
     */
    protected Option<Integer> returnParsedInt(String discNumber) {
        if (StringUtils.isNumeric(discNumber)) {
            return Option.some(Integer.parseInt(discNumber));
        } else {
            String convertToNumeric = com.talvolor.util.StringUtils.convertToNumeric(discNumber);
            if (convertToNumeric != null) {
                return Option.some(Integer.parseInt(convertToNumeric));
            }
        }
        return Option.none();
    }

    /* (non-Javadoc)
     * @see com.talvolor.bliss.music.conceptual.model.DiscNumberArtitactParser#getMaxDiskNumber(java.lang.String)
     */
    @Override
    public Option<Integer> getMaxDiskNumber(String albumName) {
        Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);
        if (matcher.find()) {
            // Example: "1/2" and "1-2" both give 2, while "3" alone gives none.
            String discNumberMax = matcher.group(3);
            if (discNumberMax != null) {
                return returnParsedInt(discNumberMax);
            }
        }
        return Option.none();
    }
}
