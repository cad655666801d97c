package com.talvolor.musicbrainz.query;

import com.talvolor.lucene.LuceneUtils;
import com.talvolor.util.StringUtils;

import org.apache.log4j.Logger;

public class QueryUtils {

	public static final Logger LOG = Logger.getLogger(QueryUtils.class);

	/**
	 * Quotes are added before encoding, so they are encoded along with the text, e.g. abc becomes
	 * the encoded form of "abc".
	 */
	protected static String encodeAndQuoteUtf8(String string) {
		final String escapedAlbum = StringUtils.encodeUtf8("\"" + string + "\"");
		return escapedAlbum;
	}

	/**
	 * Escaping must come before quoting, otherwise the added surrounding quotes would be escaped
	 * too.
	 */
	protected static String escapeLuceneAndEncode(String s) {
		// MusicBrainz uses Lucene's query parser, so Lucene's special
		// characters are escaped before quoting and encoding.
		s = LuceneUtils.escapeLuceneQuery(s);
		
		return encodeAndQuoteUtf8(s);
	}

}
