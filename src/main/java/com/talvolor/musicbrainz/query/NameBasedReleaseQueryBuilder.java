/*
 * Immutable builder for album-name release searches. withArtistName, limitTo and
 * dontValidateResponses each return a changed copy. createQuery then picks one of four query
 * classes, depending on whether an artist name is set and whether validation is on.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

public class NameBasedReleaseQueryBuilder {

	private final String albumName;
	private final String artistName;
	private final int limit;
	private final boolean validate;

	/**
	 * Package-private; ReleaseQueryBuilders.forAlbumName supplies the defaults of no artist, limit
	 * 10 and validation on.
	 */
	NameBasedReleaseQueryBuilder(String albumName, String artistName, int limit, boolean validate) {
		this.albumName = albumName;
		this.artistName = artistName;
		this.limit = limit;
		this.validate = validate;
	}

	public NameBasedReleaseQueryBuilder withArtistName(String artistName) {
		return new NameBasedReleaseQueryBuilder(this.albumName, artistName,
				this.limit, this.validate);
	}

	public NameBasedReleaseQueryBuilder limitTo(int limit) {
		return new NameBasedReleaseQueryBuilder(this.albumName, this.artistName,
				limit, this.validate);
	}

	/**
	 * No method turns validation back on, so once it is off it stays off on every later copy.
	 */
	public NameBasedReleaseQueryBuilder dontValidateResponses() {
		return new NameBasedReleaseQueryBuilder(this.albumName, this.artistName, this.limit, false);
	}
	
	public AlbumNameReleaseQuery createQuery(HttpClientConfiguration httpConfig) {
		// The album name is the only required field; the check runs here rather than at
		// construction.
		if (albumName == null) {
			throw new IllegalStateException("Cannot create a "
					+ AlbumNameReleaseQuery.class.getSimpleName()
					+ " without an album name");
		}
		if (artistName != null) {
			if (validate) {
				return new AlbumArtistReleaseQuery(httpConfig, albumName,
						artistName, limit);
			} else {
				return new LooseAlbumArtistReleaseQuery(httpConfig, albumName, artistName, limit);
			}
		}
		if (validate) {
			return new AlbumNameOnlyReleaseQuery(httpConfig, albumName, limit);	
		} else {
			return new LooseAlbumNameOnlyReleaseQuery(httpConfig, albumName, limit);	
		}
	}

}
