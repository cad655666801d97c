package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;

/**
 * The artist of a tagged album, named as the tag store names it.
 */
class ArtistTagStoreFacade extends ArtistImpl {
	private static final long serialVersionUID = 1L;

	ArtistTagStoreFacade(TaggedModel model, TaggedArtist artist) {
		super(artist.getName());
	}
}
