/*
 * Translates the application's common tag keys into jaudiotagger field keys through a fixed,
 * immutable lookup table, so callers can reach a library field without knowing the library's own
 * key names.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jaudiotagger.tag.FieldKey;

/**
 * Supplies mapping from Bliss common tags to JAT fields
 */
public class CommonFieldKeys {
	/**
	 * Guava's builder throws on build if the same tag is put twice, so each common tag maps to
	 * exactly one field key.
	 */
	private static final Map<Tag, FieldKey> TAG_TO_FIELD_KEY = ImmutableMap.<Tag, FieldKey>builder() //
			.put(CommonTags.ARTIST, FieldKey.ARTIST) //
			.put(CommonTags.ALBUM_ARTIST, FieldKey.ALBUM_ARTIST) //
			.put(CommonTags.ALBUM_NAME, FieldKey.ALBUM) //
			.put(CommonTags.COMMENT, FieldKey.COMMENT) //
			.put(CommonTags.COMPILATION, FieldKey.IS_COMPILATION) //
			.put(CommonTags.COVER_ART, FieldKey.COVER_ART) //
			.put(CommonTags.DISC_NUMBER, FieldKey.DISC_NO) //
			.put(CommonTags.GENRE, FieldKey.GENRE) //
			.put(CommonTags.TRACK_NAME, FieldKey.TITLE) //
			.put(CommonTags.TRACK_NUMBER, FieldKey.TRACK) //
			.put(CommonTags.YEAR, FieldKey.YEAR) //
			.put(CommonTags.COMPOSER, FieldKey.COMPOSER) //
			.put(CommonTags.RECORD_LABEL, FieldKey.RECORD_LABEL) //
			.build();

	/**
	 * Returns null for any tag without an entry in the table, so callers must handle unmapped
	 * tags.
	 */
	public static FieldKey forTag(Tag tag) {
		return TAG_TO_FIELD_KEY.get(tag);
	}
}
