/*
 * Turns an album's single year value into a four-digit year string. A value that is already four
 * digits is returned as it is. Otherwise the value is parsed as a date and its calendar year is
 * returned. A value that cannot be parsed is logged and raised as an invalid-property exception
 * for the track.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class YearToken extends FilesystemSensitiveToken {

    private static final Logger LOG = Logger.getLogger(YearToken.class);

    @Override
    public String evaluateUnrestricted(final Album album, final Track track) throws IOException, UnsetPropertyException {
        final Collection<String> years = album.getYear();

        // An album with no year value is reported as unset for the track, before any year is read.
        if (years.size() < 1) {
            TrackNameToken.throwUnsetProperty("Year", track);
        }
        // All the year values are joined with commas in the message, e.g. "1997,1998".
        if (years.size() > 1) {
            TrackNameToken.throwInvalidProperty("Year", track, "found multiple years (" + Joiner.on(",").join(years) + ") for an album");
        }
        final String yearVal = years.iterator().next();

        // Both checks must hold: "1997" passes, while "997" (too short) and "1997-03" (not
        // numeric) go on to date parsing.
        if (StringUtils.isNumeric(yearVal) && yearVal.length() == 4) {
            return yearVal;
        } else {
            try {
                // The patterns are tried in order, and each must parse the whole string. So
                // "1997-03-14" fails "yyyy-MM" and matches "yyyy-MM-dd".
                final Date date = DateUtils.parseDate(yearVal, new String[]{"yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd'T'HHmmss'Z'"});

                // Only the year is read back, e.g. "1997-03-14" gives "1997".
                final Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                return "" + cal.get(Calendar.YEAR);

            } catch (final ParseException p) {
                LOG.info("Failed to parse date from " + yearVal + " in " + track);
                throw TrackNameToken.invalidPropertyException("Year", track, "couldn't parse year from date: " + yearVal);
            }
        }
    }
}
