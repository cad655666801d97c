/*
 * Maps tracks, meaning elements tagged with TRACK_NAME, onto the tag index. The albums and artists
 * of a track are found through the inherited two-step lookup: first the storage nodes that hold
 * the track, then the ALBUM_NAME or ARTIST tags within those nodes.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;

import java.util.Collection;

import org.apache.log4j.Logger;

public class TrackMapperImpl extends
		TagStoreBackedMapper<TaggedTrack> implements TrackMapper {

	private static final Logger LOG = Logger.getLogger(TrackMapperImpl.class);
	/**
	 * Package-private, so only code in this package can create track mappers.
	 */
	TrackMapperImpl(TaggedModel model, TagIndex tagStore) {
		super(model, tagStore);
	}

	@Override
	public Collection<TaggedAlbum> retrieveAlbums(TaggedTrack taggedTrack) { 
		return retrieveAlbumsFor(taggedTrack);
	}

	public Collection<TaggedAlbum> retrieveAlbumsFor(
			TaggedTrack element) {
		return getSiblingElementsForTag(element,
				CommonTags.ALBUM_NAME);
	}

	@Override
	protected Tag[] getTagTypes() {
		// A new array is returned on each call, so callers cannot change the tags a later query
		// uses.
		return new Tag[] {CommonTags.TRACK_NAME}; 
	}

	@Override
	public Collection<TaggedArtist> retrieveTrackArtistsFor(TaggedTrack element) {

		// Returns the artists tagged on the same files as the track. A track held in several files
		// can yield several artists.
		return getSiblingElementsForTag(element, CommonTags.ARTIST);
	}

}
