/*
 * Adapts the online cache into a MusicInfoLookupStrategy named "Online cache": reads go through a
 * fresh OnlineCacheMusicInformationSource as an album query, and updateCache writes cover-art
 * results back through the same kind of source.
 */
package com.talvolor.bliss.policy.coverart.lookup.onlinecache;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.cache.OnlineCacheMusicInformationSource;
import com.talvolor.bliss.music.info.common.ImmutableAlbumInfo;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.common.MusicInfoLookupStrategy;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class OnlineCachedMusicInfoLookupStrategy extends MusicInfoLookupStrategy {

	@Override
	public String getName() {
		return "Online cache";
	}
	@Override
	protected InformationSource createInformationSource() {
		return new OnlineCacheMusicInformationSource();
	}
	/**
	 * Sends one cache update per result, each built with a null source URL and that result's
	 * score; because putAlbumInfo stamps every cover entry with the album's score, each stored
	 * entry keeps its own result's score. Name, artist name and cover art are all set, so
	 * putAlbumInfo's populated check passes.
	 */
	public void updateCache(Album album, Collection<CoverArtResult> coverArtResults){
		for (CoverArtResult coverArtResult : coverArtResults) {
			AlbumInfo coverInfo = new ImmutableAlbumInfo(null, coverArtResult.getScore())
			.updateProperty(AlbumInfo.NAME, album.getName())
			.updateProperty(AlbumInfo.ARTIST_NAME, album.getArtist().getName())
			.updateProperty(PropertyKeys.COVER_ART, ImmutableList.of(coverArtResult))
			.getInfo();
			createInformationSource().update(coverInfo);
		}
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Iterable<AlbumInfo> retrieveFirstDefiniteResult(ReleaseDescription releaseDescription, CoverArtConstraints[] constraints, HttpClientConfiguration httpConfig){
		// The raw cast lets the query built by albumQuery be passed where InfoQuery<AlbumInfo> is
		// expected.
		return createInformationSource().retrieve((InfoQuery) albumQuery(releaseDescription, constraints, httpConfig), httpConfig);
	}
}
