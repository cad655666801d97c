/*
 * Reduces the text of a release-date node to a year string. If date parsing fails, it falls back
 * to the first four characters.
 */
package com.talvolor.bliss.music.info.wikipedia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

class YearAlbumInfoTransformer extends TextContentAlbumInfoTransformer {
	private final static SimpleDateFormat XSD_PARSER = new SimpleDateFormat("yyyy-mm-dd");
	private final static Logger LOG = Logger.getLogger(YearAlbumInfoTransformer.class);
	/**
	 * The only instance, since the constructor is private.
	 */
	public final static YearAlbumInfoTransformer INSTANCE = new YearAlbumInfoTransformer();
	private YearAlbumInfoTransformer() {}
	@Override
	protected String getPropertyValue(Node release) {
		String releaseDate = release.getTextContent();
		Calendar calendar = Calendar.getInstance();
		try {
			// On success only the parsed year is kept; for example, "1997-08-25" gives "1997".
			calendar.setTime(XSD_PARSER.parse(releaseDate));
			return new StringBuilder()
			.append(calendar.get(Calendar.YEAR))
			.toString();
		} catch (ParseException e) {
			LOG.warn(new StringBuilder()
			.append("Failed to parse ")
			.append(releaseDate)
			.append(" will try to take first four digits instead").toString());
			// Fallback example: "1997" alone fails the pattern, and its first four characters are
			// returned. Text shorter than four characters, or whose first four characters are not
			// all digits, is returned unchanged.
			if (releaseDate.length() >= 4) {
				String firstFourChars = releaseDate.substring(0, 4);
				if (StringUtils.isNumeric(firstFourChars)) {
					return firstFourChars;
				}
			}
			return releaseDate;
		}
	}
}
