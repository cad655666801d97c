package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.NullCompliance;

/**
 * The compliancy of no album: the null album with the null compliance.
 */
final class NullAlbumCompliancy {
	static final Compliancy<Album> INSTANCE = new IdentifiedImmutableCompliancy<Album>(-1L, NullAlbum.INSTANCE, NullCompliance.INSTANCE);

	private NullAlbumCompliancy() {
	}
}
