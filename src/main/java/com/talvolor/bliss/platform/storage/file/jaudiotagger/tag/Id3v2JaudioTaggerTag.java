/*
 * Shared ID3v2 behaviour: chooses a field mapper per common tag and caches the tag size read from
 * the file. Subclasses supply the version-specific fallback mapper.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

abstract class Id3v2JaudioTaggerTag extends Id3JaudioTaggerTag {
	public Id3v2JaudioTaggerTag(Supplier<org.jaudiotagger.tag.Tag> loader, File file) {
		super(loader, file);
	}

	/**
	 * Only genre and track number get dedicated mappers; every other tag falls through to the
	 * version's vanilla mapper.
	 */
	private static final Map<Tag, DefaultTextualTagFieldMapper> TAG_FIELD_MAPPERS = ImmutableMap.<Tag, DefaultTextualTagFieldMapper>builder()
		.put(CommonTags.GENRE, GenreTagFieldMapper.INSTANCE)
		.put(CommonTags.TRACK_NUMBER, Id3v2TrackNumberFieldMapper.INSTANCE)
		.build();

	@Override
	protected final DefaultTextualTagFieldMapper getTextualTagFieldMapper(Tag tag) {
		DefaultTextualTagFieldMapper tagFieldMapper = doGetTextualTagFieldMapper(tag);
		// A null lookup means no dedicated mapper, so the subclass's vanilla mapper is created for
		// that tag.
		return tagFieldMapper != null ? tagFieldMapper : newVanillaTagFieldMapper(tag);
	}

	protected abstract VanillaId3v2TagFieldMapper newVanillaTagFieldMapper(Tag tag);

	@Override
	protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(Tag tag) {
		return TAG_FIELD_MAPPERS.get(tag);
	}


	@Override
	public long getSize() throws IOException {
		// -1 marks a size not yet read; once set, the cached value is returned without reading the
		// file again.
		if(this.cachedSize != -1) {
			return this.cachedSize;
		}
		// The size comes from the ID3v2 header of the file via jaudiotagger.
		this.cachedSize = AbstractID3v2Tag.getV2TagSizeIfExists(this.file);
		return this.cachedSize;
	}
}
