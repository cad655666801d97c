/*
 * Bundles an album, its candidate cover art results and the policy context to handle them, as one
 * serialisable unit of storage work. Its fields are package-visible and hold exactly what the
 * constructor received.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;

import java.io.Serializable;
import java.util.Collection;

class CoverArtStorageWorkRecord implements Serializable {
	final Album album;
	final Collection<CoverArtResult> possibleArt;
	final CoverArtPolicyContext coverArtPolicyContext;
	
	CoverArtStorageWorkRecord(Album album,
			Collection<CoverArtResult> possibleArt,
			CoverArtPolicyContext forcibleCoverArtCommandObjects) {
		this.album = album;
		this.possibleArt = possibleArt;
		this.coverArtPolicyContext = forcibleCoverArtCommandObjects;
	}
}
