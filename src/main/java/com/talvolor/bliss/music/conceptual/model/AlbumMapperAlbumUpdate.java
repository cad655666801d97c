package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.AlbumUpdates;

/**
 * Album updates made from the results of the album mapper.
 */
final class AlbumMapperAlbumUpdate {
	private AlbumMapperAlbumUpdate() {
	}

	/**
	 * The compliancy's album is the latest album.
	 */
	static AlbumMapper.AlbumUpdate fromCompliancy(Compliancy<Album> compliancy) {
		return AlbumUpdates.of(compliancy.getElement());
	}
}
