/*
 * Functions that read a label info's catalog number, either raw or as an Option.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.LabelInfo;
import com.talvolor.util.Option;
import com.google.common.base.Function;

public class LabelInfoFunctions {

	public static final Function<LabelInfo, String> CATALOG_NUMBER = new Function<LabelInfo, String>() {
		@Override
		public String apply(LabelInfo labelInfo) {
			return labelInfo.getCatalogNumber();
		}
	};

	/**
	 * A null or zero-length catalog number maps to none, so callers need not test for empty
	 * strings.
	 */
	public static final Function<LabelInfo, Option<String>> OPTIONAL_CATALOG_NUMBER = new MusicBrainzFunctions.OptionalStringWrapperFunction<LabelInfo>(
			CATALOG_NUMBER);
}
