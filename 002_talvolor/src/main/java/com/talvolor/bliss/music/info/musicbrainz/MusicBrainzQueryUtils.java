/*
 * Builds MusicBrainz release searches for a local album. Each variant cleans the album and artist
 * names differently and is tagged with a score and an order constant. getAccurateQueries returns
 * four searches with score 1.0 and a limit of 5. getAllQueries appends a fifth search with a limit
 * of 20, response validation off and score 0.5. Every query carries the same track-count filter,
 * built from the album's track list. Without an artist name, the four accurate variants become
 * NullReleaseQuery.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.musicbrainz.Medium;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.query.AlbumNameReleaseQuery;
import com.talvolor.musicbrainz.query.NameBasedReleaseQueryBuilder;
import com.talvolor.musicbrainz.query.NullReleaseQuery;
import com.talvolor.musicbrainz.query.ReleaseQueryBuilders;
import com.talvolor.musicbrainz.utils.MediumFunctions;
import com.talvolor.musicbrainz.utils.MediumPredicates;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MusicBrainzQueryUtils {

	/** maximum number of results per search query */
	private static final int RESULTS_LIMIT = 5;

	/**
	 * Builds a set of queries.
	 *
	 * @param httpConfig the http configuration to use
	 * @return set of queries
	 */
	public static Set<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> getAccurateQueries(final Album albumCoverToDownload,
	                                                                                       final HttpClientConfiguration httpConfig) {
		// LinkedHashSet keeps the attempts in the order added; if two attempts compare equal, only
		// the first is kept.
		final Set<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> queries = new LinkedHashSet<>();
		queries.add(createFirstQueryAttempt(albumCoverToDownload, httpConfig));
		queries.add(createSecondQueryAttempt(albumCoverToDownload, httpConfig));
		queries.add(createThirdQueryAttempt(albumCoverToDownload, httpConfig));
		queries.add(createFourthQueryAttempt(albumCoverToDownload, httpConfig));
		return queries;
	}

	public static List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> getAllQueries(final Album albumCoverToDownload,
	                                                                                   final HttpClientConfiguration httpConfig) {
		// Copied into a mutable list so the fallback search can be appended after the accurate
		// ones.
		final List<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> queries = Lists.newArrayList(getAccurateQueries(albumCoverToDownload, httpConfig));
		queries.add(createPossibleMatchQueryAttempt(albumCoverToDownload, httpConfig));
		return queries;
	}

	private static XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> createFirstQueryAttempt(final Album albumCoverToDownload,
	                                                                                        final HttpClientConfiguration httpConfig) {
		// First attempt: only disc-number artifacts are stripped from the album name, and the
		// artist name is used as is.
		final String stripDiskNumberArtifacts = stripDiskNumberArtifacts(albumCoverToDownload);
		final Artist deduceArtist = albumCoverToDownload.getArtist();
		final AlbumNameReleaseQuery queryUri = createQueryUri(
				stripDiskNumberArtifacts,
				deduceArtist != null ? deduceArtist.getName() : null, httpConfig
		);
		return createQuery(albumCoverToDownload, stripDiskNumberArtifacts, queryUri, 1.0, MusicBrainzQueryOrder.ALBUM_ARTIST_NO_DISCNUMBERS, httpConfig);
	}

	private static XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> createSecondQueryAttempt(final Album albumCoverToDownload,
	                                                                                                              final HttpClientConfiguration httpConfig) {
		final Artist deduceArtist = albumCoverToDownload.getArtist();
		// if we know the artist for this album
		final String artistNameStrippedFromAlbumName = deduceArtist != null
																							? MusicTagUtils.stripArtistNameFromAlbumName(MusicTagUtils.stripDiskNumberArtifacts(albumCoverToDownload.getName()),
																																						 deduceArtist)
																							: "";
		final AlbumNameReleaseQuery queryUri = createQueryUri(
				artistNameStrippedFromAlbumName,
				deduceArtist != null ? deduceArtist.getName() : null, httpConfig
		);
		return createQuery(albumCoverToDownload, artistNameStrippedFromAlbumName, queryUri, 1.0, MusicBrainzQueryOrder.ALBUM_ARTIST_NO_DISCNUMBERS_STRIP_ARTIST_NAME_FROM_ALBUM, httpConfig);
	}

	private static XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> createThirdQueryAttempt(final Album albumCoverToDownload,
	                                                                                        final HttpClientConfiguration httpConfig) {
		final Artist deduceArtist = albumCoverToDownload.getArtist();
		// if we know the artist for this album
		final String artistNameStrippedFromAlbumName = deduceArtist != null
																							? MusicTagUtils.stripArtistNameFromAlbumName(MusicTagUtils.stripDiskNumberArtifacts(albumCoverToDownload.getName()),
																																						 deduceArtist)
																							: "";
		final AlbumNameReleaseQuery queryUri = createQueryUri(
				artistNameStrippedFromAlbumName,
				deduceArtist != null ? MusicTagUtils.stripAmbiguousWordsFromName(deduceArtist.getName()) : null, httpConfig
		);
		return createQuery(albumCoverToDownload, artistNameStrippedFromAlbumName, queryUri, 1.0, MusicBrainzQueryOrder.ALBUM_ARTIST_NO_DISCNUMBERS_STRIP_ARTIST_NAME_FROM_ALBUM_STRIP_AMBIGUOUS, httpConfig);
	}

	private static XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> createFourthQueryAttempt(final Album albumCoverToDownload,
	                                                                                        final HttpClientConfiguration httpConfig) {
		final Artist deduceArtist = albumCoverToDownload.getArtist();
		// Fourth attempt: decorators are stripped after disc numbers, and the artist name is not
		// removed from the album name.
		final String decoratorsStrippedFromAlbumName = MusicTagUtils.stripDecoratorFromString(MusicTagUtils.stripDiskNumberArtifacts(albumCoverToDownload.getName()));
		final AlbumNameReleaseQuery queryUri =
				createQueryUri(decoratorsStrippedFromAlbumName,
											 deduceArtist != null ? deduceArtist.getName() : null, httpConfig);
		return createQuery(
				albumCoverToDownload, decoratorsStrippedFromAlbumName, queryUri, 1.0,
				MusicBrainzQueryOrder.ALBUM_ARTIST_NO_DISCNUMBERS_STRIP_DECORATORS, httpConfig
		);
	}

	private static XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> createPossibleMatchQueryAttempt(final Album albumCoverToDownload,
	                                                                                                              final HttpClientConfiguration httpConfig) {
		final Artist deduceArtist = albumCoverToDownload.getArtist();
		final String decoratorsStrippedFromAlbumName = MusicTagUtils.stripDecoratorFromString(MusicTagUtils.stripDiskNumberArtifacts(albumCoverToDownload.getName()));
		final String artistName = deduceArtist != null ? deduceArtist.getName() : null;
		// Calls releaseQueryBuilder directly, skipping searchUri's null or empty artist check,
		// with a limit of 20 and response validation turned off.
		final AlbumNameReleaseQuery queryUri = releaseQueryBuilder(artistName, decoratorsStrippedFromAlbumName, 20)
				.dontValidateResponses()
				.createQuery(httpConfig);
		// Score 0.5 against 1.0 for the accurate attempts marks this search as a lower-confidence
		// match.
		return createQuery(albumCoverToDownload, decoratorsStrippedFromAlbumName, queryUri, 0.5,
											 MusicBrainzQueryOrder.DONT_VALIDATE_RESPONSE, httpConfig);
	}

	private static AlbumNameReleaseQuery createQueryUri(final String albumName,
	                                                    final String artistName, HttpClientConfiguration
			httpConfig) {
		// Argument order flips here: createQueryUri takes album then artist, searchUri takes
		// artist then album.
		return searchUri(artistName, albumName, RESULTS_LIMIT, httpConfig);
	}

	private static AlbumNameReleaseQuery searchUri(final String artistName, final String albumName, final int limit,
	                                               final HttpClientConfiguration httpConfig) {
		// A null or empty artist gives NullReleaseQuery instead of an album-only search.
		if (artistName == null || artistName.length() == 0) {
			return NullReleaseQuery.INSTANCE;
		}
		return releaseQueryBuilder(artistName, albumName, limit).createQuery(httpConfig);
	}

	private static NameBasedReleaseQueryBuilder releaseQueryBuilder(final String artistName, final String albumName, final int limit) {
		return ReleaseQueryBuilders.forAlbumName(albumName).withArtistName(artistName).limitTo(limit);
	}

	private static String stripDiskNumberArtifacts(final Album albumCoverToDownload) {
		return MusicTagUtils.stripDiskNumberArtifacts(albumCoverToDownload.getName());
	}

	private static XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> createQuery(final Album album,
	                                                                            final String encodedAlbumName,
	                                                                            final AlbumNameReleaseQuery queryUri,
	                                                                            final double score,
	                                                                            final int order,
	                                                                            final HttpClientConfiguration httpConfig) {
		// The cleaned album name, not the raw one, goes into the query, and a fresh filter is
		// built for each query from the same album.
		return new MusicBrainzTaggedQuery(queryUri, encodedAlbumName, score, order, createFilters(album), httpConfig);
	}

	private static Predicate<Release> createFilters(final Album album) {
		// With a single predicate the conjunction behaves exactly like the track-count check.
		return Predicates.and(createTrackCountPredicate(album));
	}

	private static Predicate<Release> createTrackCountPredicate(final Album album) {
		return new Predicate<Release>() {
			@Override
			public boolean apply(final Release release) {
				// An album with no track list accepts every release.
				if (album.getTracks() == null || album.getTracks().isEmpty()) {
					return true;
				}

				final List<Medium> media = release.getMediums();
				final int expectedTrackCount = album.getTracks().size();
				// Accepts when any single medium has the local track count; 12 local tracks match
				// a two-disc release whose first disc has 12.
				if (Iterables.any(media, MediumPredicates.trackCountMatches(expectedTrackCount))) {
					return true;
				}
				// Otherwise accepts when the total across all media matches; 20 local tracks pass
				// discs of 12 and 8, while 12 and 10 (22) are rejected.
				if (expectedTrackCount == Iterables.size(Iterables.concat(Iterables.transform(media, MediumFunctions.TRACKS)))) {
					return true;
				}

				return false;
			}
		};
	}

}
