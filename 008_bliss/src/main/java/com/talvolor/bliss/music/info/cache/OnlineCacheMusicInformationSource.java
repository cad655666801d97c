/*
 * Plugs the online cache into the music-information framework as a component registered with order
 * 5 and getTags false. retrieve runs the query against select sets that fetch from the cache with
 * the caller's HTTP configuration, and update writes an album's cover art back through
 * OnlineCacheUtil.
 */
package com.talvolor.bliss.music.info.cache;

import aQute.bnd.annotation.component.Component;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.QuerySource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.SelectSet;
import com.talvolor.util.Option;

@Component(properties={
	"order:Integer=5", 
	"getTags:Boolean=false"
})
public class OnlineCacheMusicInformationSource implements InformationSource {

	@Override
	public Iterable<AlbumInfo> retrieve(InfoQuery<AlbumInfo> query, final HttpClientConfiguration httpConfig) {
		return query.execute(new QuerySource<AlbumInfo>() {
			@Override
			public SelectSet<AlbumInfo> selectAlbums(ReleaseDescription album, Option<Integer> maxCount, QueryCertainty certainty) {
				// Each selectAlbums call builds a fresh select set, capturing httpConfig from
				// retrieve, which the anonymous class needs to be final.
				return new OnlineCacheAlbumSelectSet(album, maxCount, certainty, httpConfig);
			}
		});
	}

	@Override
	public void update(AlbumInfo album) {
		// Throws IllegalArgumentException when name, artist name or cover art is unpopulated; HTTP
		// failures are only logged.
		OnlineCacheUtil.putAlbumInfo(album);
	}

}
