/*
 * Combines two responses under one aggregate: moving featuring text from the artist to the title,
 * followed by setting one artist on the album's storage nodes. Both children are built when this
 * constructor runs, so the artist is chosen from the suggestions given here.
 */
package com.talvolor.bliss.music.policy.tagsync.trackartist;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.policy.AggregatedResponse;
import com.talvolor.bliss.music.policy.Response;
import com.google.common.collect.ImmutableList;

/**
 * Ensure all {@link StorageNode}s that belong to the {@link Album}
 * contain the same artist value.  This is a combination of 
 * {@link MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse}
 * and {@link SetTrackArtistsInStorageNodesResponse}
 *
 */
public class SetTrackArtistsSameAndMoveFeaturingTextResponse extends
		AggregatedResponse {
	
	public static final String RESPONSE_DESCRIPTOR_CONSOLIDATE_TRACK_ARTISTS =
			SetTrackArtistsSameAndMoveFeaturingTextResponse.class.getSimpleName();

	public SetTrackArtistsSameAndMoveFeaturingTextResponse(final Album album,
            final Iterable<Artist> suggestedArtist, String featuringRegex) {
        super("Consolidate artists and move featuring text", 
        		(Iterable<? extends Response>) ImmutableList.of(
        		new MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse(album, featuringRegex),
        		new SetTrackArtistsInStorageNodesResponse(album, suggestedArtist)
        ));
	}

	@Override
	public String getDescriptor() {
		// Returns the fixed simple class name, which is shared through the public constant.
		return RESPONSE_DESCRIPTOR_CONSOLIDATE_TRACK_ARTISTS;
	}

}
