/*
 * Presents ID3v1 and v1.1 tag content as common tags. Six ID3v1 field keys map to common tags.
 * getFields gathers whichever of those fields exist, and tagFor maps a field id back to a common
 * tag. doGetTextualTagFieldMapper picks a mapper for each tag. Track number depends on whether the
 * loaded tag is v1.1. Tags outside the six get a mapper that refuses every access, and cover art
 * always uses an unsupported mapper.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.ID3v1FieldKey;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;

public class Id3v1JaudioTaggerTag extends Id3JaudioTaggerTag {

	/**
	 * Keys are the ID3v1FieldKey constant names. tagFor looks fields up by getId(), so a field
	 * whose id is not one of these six names maps to null.
	 */
	private static final Map<String, Tag> FIELD_KEY_TO_TAG = ImmutableMap.<String, Tag>builder()
			.put(ID3v1FieldKey.ALBUM.name(), CommonTags.ALBUM_NAME)
			.put(ID3v1FieldKey.ARTIST.name(), CommonTags.ARTIST)
			.put(ID3v1FieldKey.GENRE.name(), CommonTags.GENRE)
			.put(ID3v1FieldKey.TITLE.name(), CommonTags.TRACK_NAME)
			.put(ID3v1FieldKey.YEAR.name(), CommonTags.YEAR)
			.put(ID3v1FieldKey.TRACK.name(), CommonTags.TRACK_NUMBER)
			.build();

	public Id3v1JaudioTaggerTag(Supplier<org.jaudiotagger.tag.Tag> loader, File file) {
		super(loader, file);
	}

	@Override
	public String getContainerType() {
		return "ID3v1";
	}

	@Override
	protected Tag tagFor(TagField textField) {
		return FIELD_KEY_TO_TAG.get(textField.getId());
	}

	@Override
	protected Iterator<TagField> getFields(org.jaudiotagger.tag.Tag tag) {
		// The capacity of 6 matches the six keys probed below. The list order is album, artist,
		// genre, title, year, track.
		List<TagField> fields = Lists.newArrayListWithExpectedSize(6);
		addIfNotNull(tag, fields, FieldKey.ALBUM);
		addIfNotNull(tag, fields, FieldKey.ARTIST);
		addIfNotNull(tag, fields, FieldKey.GENRE);
		addIfNotNull(tag, fields, FieldKey.TITLE);
		addIfNotNull(tag, fields, FieldKey.YEAR);
		addIfNotNull(tag, fields, FieldKey.TRACK);
		
		return fields.iterator();
	}
	
	private void addIfNotNull(org.jaudiotagger.tag.Tag tag, List<TagField> fields, FieldKey key) {
		// A missing field yields null and is skipped, so the iterator holds only the fields
		// actually present.
		TagField field = tag.getFirstField(key);
		if (field != null) {
			fields.add(field);
		}
	}

	@Override
	protected CoverArtTagFieldMapper getCoverArtTagFieldMapper() {
		// Cover art is never served from this container.
		return UnsupportedId3v1CoverArtTagFieldMapper.INSTANCE;
	}
	
	@Override
	protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(Tag tag) throws IOException {
		// This check comes before the track-number branch. When the loaded tag is a plain ID3v1Tag
		// (not ID3v1.1), track number gets the unsupported mapper, and the branch below is reached
		// only otherwise.
		if (tag.equals(CommonTags.TRACK_NUMBER) && isPlainId3v1(doLoadTag())) {
			return new UnsupportedTagFieldMapper(tag);
		}
		if (tag.equals(CommonTags.TRACK_NUMBER)) {
			return Id3v1TrackNumberTagFieldMapper.INSTANCE;
		}
		else if (!FIELD_KEY_TO_TAG.values().contains(tag)) {
			return new UnsupportedTagFieldMapper(tag);
		}
		else {
			return super.doGetTextualTagFieldMapper(tag);
		}
	}

	private static boolean isPlainId3v1(Object loadedTag) {
		// The negated test excludes v1.1 instances, so only a v1.0 tag counts as plain.
		return loadedTag instanceof ID3v1Tag && !(loadedTag instanceof ID3v11Tag);
	}

	/**
	 * Reads throw the checked UnsupportedPropertyRetrievalException. Writes and removals throw the
	 * unchecked UnsupportedOperationException. isSupported reports ID3V1_REQUIRES_ID3V2 for every
	 * tag this mapper is given.
	 */
	private static class UnsupportedTagFieldMapper extends DefaultTextualTagFieldMapper {

		/**
		 * The common tag this instance was created for, used by getTag and in every exception
		 * message.
		 */
		private final Tag unsupportedTag;

		public UnsupportedTagFieldMapper(Tag tag) {
			this.unsupportedTag = tag;
		}

		@Override
		public Tag getTag() {
			return unsupportedTag;
		}

		@Override
		public String getValue(org.jaudiotagger.tag.Tag tag) throws UnsupportedPropertyRetrievalException {
			throw new UnsupportedPropertyRetrievalException(getTag() + " is unsupported in ID3v1");
		}

		@Override
	 	public void remove(org.jaudiotagger.tag.Tag tag) {
			throw new UnsupportedOperationException(getTag() + " is unsupported in ID3v1");
	 	}

		@Override
		public void set(org.jaudiotagger.tag.Tag fileTag, String value) {
			throw new UnsupportedOperationException(getTag() + " is unsupported in ID3v1");
		}

		@Override
		public TagSupport isSupported() {
			return TagSupport.ID3V1_REQUIRES_ID3V2;
		}
	}
}
