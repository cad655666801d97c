package com.talvolor.bliss.platform.storage;

/**
 * Tag keys shared across nodes: those of the model package's CommonTags, and the composer and
 * record label.
 */
public class CommonTags extends com.talvolor.bliss.platform.storage.model.CommonTags {
	public static final Tag COMPOSER = new Tag("COMPOSER");
	public static final Tag RECORD_LABEL = new Tag("RECORD_LABEL");

	/**
	 * The tags whose values are words, in alphabetical order of name.
	 */
	public static final java.util.List<Tag> allAlphabetic = com.google.common.collect.ImmutableList.of(
			ALBUM_ARTIST, ALBUM_NAME, ARTIST, COMMENT, COMPOSER, GENRE, RECORD_LABEL, TRACK_NAME);
}
