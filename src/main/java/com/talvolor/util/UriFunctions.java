/*
 * A Guava function that gives a URI's decoded path, which is null for an opaque URI such as
 * mailto:x.
 */
package com.talvolor.util;

import java.net.URI;

import com.google.common.base.Function;

public class UriFunctions {

	public static final Function<URI, String> URI_PATH = new Function<URI, String>() {
		@Override
		public String apply(URI uri) {
			return uri.getPath();
		}
	};
}
