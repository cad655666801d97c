/*
 * ID3v2.3 variant. Like the other ID3v2 variants, it maps frame names to common tags and plugs in
 * its own vanilla mapper. It adds a "TYERTDAT" alias for year and a per-tag override table, which
 * doGetTextualTagFieldMapper checks before the inherited choice.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.ID3v23FieldKey;

public class Id3v23JaudioTaggerTag extends Id3v2JaudioTaggerTag {

	/**
	 * Two keys, the YEAR frame name and "TYERTDAT", map to the same YEAR value. Fields with either
	 * id are therefore reported as year. Only duplicate keys would fail the builder.
	 */
	private static final Map<String, Tag> FIELD_KEY_TO_TAG = ImmutableMap.<String, Tag>builder()
			.put(ID3v23FieldKey.ALBUM.getFieldName(), CommonTags.ALBUM_NAME)
			.put(ID3v23FieldKey.ARTIST.getFieldName(), CommonTags.ARTIST)
			.put(ID3v23FieldKey.ALBUM_ARTIST.getFieldName(), CommonTags.ALBUM_ARTIST)
			.put(ID3v23FieldKey.COMMENT.getFieldName(), CommonTags.COMMENT)
			.put(ID3v23FieldKey.COMPOSER.getFieldName(), CommonTags.COMPOSER)
			.put(ID3v23FieldKey.DISC_NO.getFieldName(), CommonTags.DISC_NUMBER)
			.put(ID3v23FieldKey.TITLE.getFieldName(), CommonTags.TRACK_NAME)
			.put(ID3v23FieldKey.TRACK.getFieldName(), CommonTags.TRACK_NUMBER)
			.put(ID3v23FieldKey.GENRE.getFieldName(), CommonTags.GENRE)
			.put(ID3v23FieldKey.YEAR.getFieldName(), CommonTags.YEAR)
			.put("TYERTDAT", CommonTags.YEAR) // combined year/date frame, treated as an alias of the year
			.build();

	/**
	 * Per-tag mapper overrides. Only YEAR is listed, so writing a year goes through
	 * Id3v23YearFieldMapper.
	 */
	private static final Map<Tag, DefaultTextualTagFieldMapper> TAG_FIELD_MAPPERS = ImmutableMap.<Tag, DefaultTextualTagFieldMapper>builder()
			.put(CommonTags.YEAR, Id3v23YearFieldMapper.INSTANCE)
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
		return FIELD_KEY_TO_TAG.get(textField.getId());
	}

	@Override
	protected VanillaId3v2TagFieldMapper newVanillaTagFieldMapper(Tag tag) {
		return new VanillaId3v23TagFieldMapper(tag);
	}

	@Override
	protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(Tag tag) {
		// The override table is checked first, then the inherited choice. For example, YEAR gets
		// Id3v23YearFieldMapper.INSTANCE and GENRE gets the inherited mapper. A null from the
		// parent stays null through orNull.
		Optional<DefaultTextualTagFieldMapper> mapper = Optional.fromNullable(TAG_FIELD_MAPPERS.get(tag));
		if (!mapper.isPresent()) {
			mapper = Optional.fromNullable(super.doGetTextualTagFieldMapper(tag));
		}
		return mapper.orNull();
	}

}
