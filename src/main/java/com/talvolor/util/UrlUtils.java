package com.talvolor.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * URL helpers that turn their checked exceptions into unchecked ones.
 */
public class UrlUtils {

	private static final String UTF_8 = "UTF-8";

	public static URL createQuietly(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Not a valid URL: " + url, e);
		}
	}

	/**
	 * Encodes the string as UTF-8 for use in a URL query (form encoding).
	 */
	public static String encodeQuietly(String string) {
		try {
			return URLEncoder.encode(string, UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
