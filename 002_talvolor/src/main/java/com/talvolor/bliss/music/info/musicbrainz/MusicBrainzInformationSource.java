/*
 * Exposes MusicBrainz as an album information source: retrieve hands the caller's query a
 * QuerySource, and each selectAlbums call on it builds a MonolithicQueryMusicBrainzAlbumSelectSet
 * from the release description, optional max count, certainty, the HTTP configuration and this
 * instance's optional fingerprinter. Writing back is refused. The component declares order 10 and
 * getTags true as service properties.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import aQute.bnd.annotation.component.Component;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.QuerySource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.SelectSet;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.util.Option;
import com.google.common.base.Function;

@Component(properties = {
		"order:Integer=10",
		"getTags:Boolean=true"
})
public class MusicBrainzInformationSource implements InformationSource {

	// Optional function from a storage node to a Scala Option of fingerprint. It is passed
	// unchanged into every select set this source creates.
	private final Option<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>> fingerprinter;

	public MusicBrainzInformationSource() {
		// With no argument the fingerprinter is none, so select sets built by this instance get no
		// fingerprint function.
		this(Option.<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>>none());
	}

	public MusicBrainzInformationSource(Option<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>> fingerprinter) {
		this.fingerprinter = fingerprinter;
	}

	@Override
	public Iterable<AlbumInfo> retrieve(final InfoQuery<AlbumInfo> query,
	                                    final HttpClientConfiguration httpConfig) {
		return query.execute(createQuerySource(httpConfig));
	}

	// The anonymous source captures httpConfig and the fingerprinter, so every select set it
	// creates for one retrieve call shares the same configuration.
	protected QuerySource<AlbumInfo> createQuerySource(final HttpClientConfiguration httpConfig) {
		return new QuerySource<AlbumInfo>() {
			public SelectSet<AlbumInfo> selectAlbums(final ReleaseDescription album, final Option<Integer> maxCount,
			                                         final QueryCertainty certainty) {
				return new MonolithicQueryMusicBrainzAlbumSelectSet(album, maxCount, certainty, httpConfig, fingerprinter);
			}
		};
	}

	@Override
	public void update(final AlbumInfo info) {
		// Always throws, so callers must treat this source as read-only.
		throw new UnsupportedOperationException("Updating MusicBrainz is not supported");
	}

	// Property key named "asin".
	public static final PropertyKey<String> ASIN = PropertyKey.create("asin");

}
