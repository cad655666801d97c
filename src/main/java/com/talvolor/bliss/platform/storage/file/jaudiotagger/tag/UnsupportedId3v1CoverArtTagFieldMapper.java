/*
 * Cover art mapping for ID3v1 tags, used through a single shared instance: reading always gives no
 * artwork, while set, replace and remove each throw UnsupportedOperationException naming the tag,
 * and isSupported answers ID3V1_REQUIRES_ID3V2.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.TagSupport;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jaudiotagger.tag.images.Artwork;

/**
 * ID3v1 holds no artwork: it reads as none, and writing needs an ID3v2 tag.
 */
class UnsupportedId3v1CoverArtTagFieldMapper extends CoverArtTagFieldMapper {
	/**
	 * The private constructor makes this the only instance.
	 */
	public static final CoverArtTagFieldMapper INSTANCE = new UnsupportedId3v1CoverArtTagFieldMapper();

	private UnsupportedId3v1CoverArtTagFieldMapper() {
	}

	@Override
	public List<Artwork> getValue(org.jaudiotagger.tag.Tag tag) {
		// An empty immutable list, so readers see no artwork rather than an error.
		return ImmutableList.of();
	}

	@Override
	public void set(org.jaudiotagger.tag.Tag fileTag, List<Artwork> artworks) {
		throw new UnsupportedOperationException(getTag() + " is unsupported in ID3v1");
	}

	@Override
	public void replace(org.jaudiotagger.tag.Tag fileTag, Artwork artwork) {
		throw new UnsupportedOperationException(getTag() + " is unsupported in ID3v1");
	}

	@Override
	public void remove(org.jaudiotagger.tag.Tag tag) {
		throw new UnsupportedOperationException(getTag() + " is unsupported in ID3v1");
	}

	@Override
	public TagSupport isSupported() {
		// Tells callers that this tag needs an ID3v2 tag on the file.
		return TagSupport.ID3V1_REQUIRES_ID3V2;
	}
}
