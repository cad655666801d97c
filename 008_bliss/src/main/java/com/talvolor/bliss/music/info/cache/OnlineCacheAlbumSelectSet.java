/*
 * Serves album lookups from the online cache, which can only supply cover art. execute checks that
 * the release names an album and that exactly one property, cover art, is requested, then hands
 * the album and artist names to OnlineCacheUtil.getAlbumInfo.
 */
package com.talvolor.bliss.music.info.cache;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.DefaultSelectSet;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.util.Option;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class OnlineCacheAlbumSelectSet extends DefaultSelectSet<AlbumInfo> {

	public OnlineCacheAlbumSelectSet(ReleaseDescription album, Option<Integer> maxCount, QueryCertainty certainty, HttpClientConfiguration httpConfig) {
		super(album, maxCount, certainty, httpConfig);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterable<AlbumInfo> execute(Property<?>[] props) {
		// The cache only does cover art so bail if incompatible
		if (!releaseDesc.getAlbum().populated()) return ImmutableList.of();
		Album theAlbum = releaseDesc.getAlbum().get();
		
		// Was something other than just cover art requested?
		if (props.length != 1) throw new UnsupportedOperationException("Only cover art supported in online cache");
		// With exactly one property, all() is true only when that property is not cover art, so
		// this rejects any single non-cover-art request.
		if (Iterables.all(ImmutableList.copyOf(props), Predicates.not(IsCoverArtProperty.INSTANCE))) throw new UnsupportedOperationException("Only cover art supported in online cache");
		
		// The cast only drops the wildcard from Iterable<? extends AlbumInfo>; network and HTTP
		// failures inside the call come back as an empty iterable rather than an exception.
		return (Iterable<AlbumInfo>) OnlineCacheUtil.getAlbumInfo(releaseDesc.getAlbum().get().getName(), theAlbum.getArtist().getName(), props, httpConfig);
	}

}
