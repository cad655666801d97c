/*
 * ID3v2.2 variant. It maps v2.2 frame names to common tags for tagFor, reports its container as
 * "ID3v22", and supplies the v2.2 mapper through the inherited factory hook.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.ID3v22FieldKey;

public class Id3v22JaudioTaggerTag extends Id3v2JaudioTaggerTag {

	/**
	 * Keys come from getFieldName(), so a field's getId() must equal those frame names to resolve.
	 * The map has ten entries, and any other frame maps to null.
	 */
	private static final Map<String, Tag> FIELD_KEY_TO_TAG = ImmutableMap.<String, Tag>builder()
			.put(ID3v22FieldKey.ALBUM.getFieldName(), CommonTags.ALBUM_NAME)
			.put(ID3v22FieldKey.ARTIST.getFieldName(), CommonTags.ARTIST)
			.put(ID3v22FieldKey.ALBUM_ARTIST.getFieldName(), CommonTags.ALBUM_ARTIST)
			.put(ID3v22FieldKey.COMMENT.getFieldName(), CommonTags.COMMENT)
			.put(ID3v22FieldKey.COMPOSER.getFieldName(), CommonTags.COMPOSER)
			.put(ID3v22FieldKey.DISC_NO.getFieldName(), CommonTags.DISC_NUMBER)
			.put(ID3v22FieldKey.TITLE.getFieldName(), CommonTags.TRACK_NAME)
			.put(ID3v22FieldKey.TRACK.getFieldName(), CommonTags.TRACK_NUMBER)
			.put(ID3v22FieldKey.GENRE.getFieldName(), CommonTags.GENRE)
			.put(ID3v22FieldKey.YEAR.getFieldName(), CommonTags.YEAR)
			.build();

	public Id3v22JaudioTaggerTag(Supplier<org.jaudiotagger.tag.Tag> loader, File file) {
		super(loader, file);
	}

	@Override
	public String getContainerType() {
		return "ID3v22";
	}

	@Override
	protected Tag tagFor(TagField textField) {
		return FIELD_KEY_TO_TAG.get(textField.getId());
	}

	@Override
	protected VanillaId3v2TagFieldMapper newVanillaTagFieldMapper(Tag tag) {
		return new VanillaId3v22TagFieldMapper(tag);
	}
}
