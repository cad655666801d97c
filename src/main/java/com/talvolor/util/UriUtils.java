package com.talvolor.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers that turn their checked exceptions into unchecked ones.
 */
public class UriUtils {

	/**
	 * A hierarchical URI of the scheme, path and fragment (which may be null) with no host, the
	 * path and fragment encoded as needed.
	 */
	public static URI createHierarchicalQuietlyWithoutHost(String scheme, String path, String fragment) {
		try {
			return new URI(scheme, null, path, fragment);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Can't create URI of " + scheme + ":" + path, e);
		}
	}
}
