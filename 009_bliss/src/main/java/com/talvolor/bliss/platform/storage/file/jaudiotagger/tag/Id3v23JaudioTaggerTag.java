/*
 * Maps ID3v2.3 frame ids to common tags and supplies the v2.3 field mapper; all other ID3v2
 * behaviour is inherited from Id3v2JaudioTaggerTag.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.ID3v23FieldKey;

public class Id3v23JaudioTaggerTag extends Id3v2JaudioTaggerTag {

	/**
	 * Keys are the v2.3 field names of ID3v23FieldKey plus the literal "TYERTDAT"; both that
	 * literal and the YEAR field name map to YEAR, so a field reporting either id is read as the
	 * year.
	 */
	private static final Map<String, Tag> FIELD_KEY_TO_TAG = ImmutableMap.<String, Tag>builder()
		.put(ID3v23FieldKey.ALBUM.getFieldName(), CommonTags.ALBUM_NAME)
		.put(ID3v23FieldKey.ARTIST.getFieldName(), CommonTags.ARTIST)
		.put(ID3v23FieldKey.ALBUM_ARTIST.getFieldName(), CommonTags.ALBUM_ARTIST)
		.put(ID3v23FieldKey.COMMENT.getFieldName(), CommonTags.COMMENT)
		.put(ID3v23FieldKey.DISC_NO.getFieldName(), CommonTags.DISC_NUMBER)
		.put(ID3v23FieldKey.TITLE.getFieldName(), CommonTags.TRACK_NAME)
		.put(ID3v23FieldKey.TRACK.getFieldName(), CommonTags.TRACK_NUMBER)
		.put(ID3v23FieldKey.GENRE.getFieldName(), CommonTags.GENRE)
		.put(ID3v23FieldKey.YEAR.getFieldName(), CommonTags.YEAR)
		.put("TYERTDAT", CommonTags.YEAR)
		.build();

	public Id3v23JaudioTaggerTag(Supplier<org.jaudiotagger.tag.Tag> loader, File file) {
		super(loader, file);
	}

	@Override
	public String getContainerType() {
		return "ID3v23";
	}

	@Override
	protected Tag tagFor(TagField textField) {
		// Exact string lookup on the field id; unlisted ids give null.
		return FIELD_KEY_TO_TAG.get(textField.getId());
	}

	@Override
	protected VanillaId3v2TagFieldMapper newVanillaTagFieldMapper(Tag tag) {
		// Fallback mapper used by the parent whenever no dedicated genre or track-number mapper
		// applies.
		return new VanillaId3v23TagFieldMapper(tag);
	}
}
