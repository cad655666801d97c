/*
 * Pulls a disc number, and optionally a disc count, out of album names such as "CD2", "Disc two"
 * or "Disk 1/3".
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.util.Option;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

class RegexBasedDiscNumberAlbumNameParser implements DiscNumberArtitactParser {

    private static final Pattern DISC_NUMBER_ARTIFACT_PARSER = Pattern.compile("(CD|Disc|Disk) ?(\\p{Digit}|one|two|three|four|five|six|seven|eight|nine|ten|(IX|IV|V|I{1,3}))(/(\\p{Digit}))?", Pattern.CASE_INSENSITIVE);

    /* (non-Javadoc)
     * @see com.talvolor.bliss.music.conceptual.model.DiscNumberArtitactParser#getDiskNumber(java.lang.String)
     */
    @Override
    public Option<Integer> getDiskNumber(String albumName) {
        // find() uses the first marker anywhere in the name, so text before or after it does not
        // matter.
        Matcher matcher = DISC_NUMBER_ARTIFACT_PARSER.matcher(albumName);
        if (matcher.find()) {
            String discNumber = matcher.group(2);
            if (discNumber != null) {
                return returnParsedInt(discNumber);
            }
        }
        return Option.none();
    }

    /**
     * Digit strings are parsed directly. Words and Roman numerals go through convertToNumeric, and
     * a null from it yields none.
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
            // Group 5 is present only when "/digit" follows the disc number. Example: "CD 2/3"
            // gives 3, while "CD 2" gives none.
            String discNumberMax = matcher.group(5);
            if (discNumberMax != null) {
                return returnParsedInt(discNumberMax);
            }
        }
        return Option.none();
    }
}
