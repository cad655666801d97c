package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.images.Artwork;

/**
 * The artwork embedded in a tag.
 */
public class CoverArtTagFieldMapper implements TagFieldMapper<List<Artwork>> {
	public static final CoverArtTagFieldMapper INSTANCE = new CoverArtTagFieldMapper();

	protected CoverArtTagFieldMapper() {
	}

	@Override
	public Tag getTag() {
		return CommonTags.COVER_ART;
	}

	/**
	 * A missing tag has no artwork.
	 */
	@Override
	public List<Artwork> getValue(org.jaudiotagger.tag.Tag tag) {
		return tag == null ? ImmutableList.<Artwork>of() : tag.getArtworkList();
	}

	/**
	 * Replaces all artwork with the given list, in its order.
	 */
	@Override
	public void set(org.jaudiotagger.tag.Tag fileTag, List<Artwork> artworks) throws FieldDataInvalidException {
		fileTag.deleteArtworkField();
		for (Artwork artwork : artworks) {
			fileTag.addField(artwork);
		}
	}

	/**
	 * Replaces the artwork of the new artwork's picture type, e.g. the front cover, and keeps the
	 * rest.
	 */
	public void replace(org.jaudiotagger.tag.Tag fileTag, Artwork artwork) throws FieldDataInvalidException {
		List<Artwork> artworks = Lists.newArrayList();
		for (Artwork existing : getValue(fileTag)) {
			if (existing.getPictureType() != artwork.getPictureType()) {
				artworks.add(existing);
			}
		}
		artworks.add(artwork);
		set(fileTag, artworks);
	}

	@Override
	public void remove(org.jaudiotagger.tag.Tag tag) {
		tag.deleteArtworkField();
	}

	@Override
	public TagSupport isSupported() {
		return TagSupport.OK;
	}
}
