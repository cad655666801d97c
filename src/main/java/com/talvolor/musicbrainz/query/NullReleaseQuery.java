/*
 * AlbumNameReleaseQuery that makes no request; execute always returns an empty immutable list. The
 * shared INSTANCE uses an empty album name, limit -1 and HttpClientConfigurations.nullConfig().
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.musicbrainz.Release;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * Release query that returns no releases in all cases
 */
public class NullReleaseQuery extends AlbumNameReleaseQuery {

	protected NullReleaseQuery(String albumName, int limit) {
		super(HttpClientConfigurations.nullConfig(), albumName, limit);
	}

	public final static AlbumNameReleaseQuery INSTANCE = new NullReleaseQuery("", -1);

	@Override
	public Iterable<Release> execute() throws IOException {
		return ImmutableList.of();
	}

}
