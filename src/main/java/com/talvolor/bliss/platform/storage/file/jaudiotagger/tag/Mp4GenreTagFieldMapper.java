package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;

/**
 * MP4 keeps the genre either as a standard genre number or as custom text; a new genre replaces
 * both, so only one remains.
 */
final class Mp4GenreTagFieldMapper extends DefaultTextualTagFieldMapper {
	public static final Mp4GenreTagFieldMapper INSTANCE = new Mp4GenreTagFieldMapper();

	private Mp4GenreTagFieldMapper() {
	}

	@Override
	public Tag getTag() {
		return CommonTags.GENRE;
	}

	@Override
	public void set(org.jaudiotagger.tag.Tag tag, String value) throws FieldDataInvalidException, StorageNodeStoreException {
		// Assumes the tag is an Mp4Tag. Any other tag type throws ClassCastException.
		Mp4Tag mp4Tag = (Mp4Tag) tag;
		mp4Tag.deleteField(Mp4FieldKey.GENRE);
		mp4Tag.deleteField(Mp4FieldKey.GENRE_CUSTOM);
		super.set(tag, value);
	}
}
