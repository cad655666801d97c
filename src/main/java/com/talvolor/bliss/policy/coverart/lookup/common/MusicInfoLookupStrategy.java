/*
 * Turns album information fetched from an information source into cover art results. lookupResults
 * gets albums through retrieveAll, which asks the subclass for a source and flattens its result
 * batches into a list. convertAlbumInfoToCoverArtResults then skips albums whose cover art
 * property is not populated and joins the cover art values of the rest into one iterable. Static
 * helpers build a query that carries constraints and HTTP settings, and drop results whose image
 * location is repeated.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.ResultBatch;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MusicInfoLookupStrategy extends DefaultWebLookupStrategy {
	@Override
	public Iterable<CoverArtResult> lookupResults(AlbumQuery query, HttpClientConfiguration httpConfig) {
		Iterable<AlbumInfo> results = retrieveAll(query, httpConfig);
		return convertAlbumInfoToCoverArtResults(results);
	}

	public static Iterable<CoverArtResult> convertAlbumInfoToCoverArtResults(Iterable<AlbumInfo> results) {
		// Guava filter, transform and concat return lazy views, so the filtering and casting
		// happen only as the caller iterates.
		return Iterables
				.concat((Iterables.transform(filterPopulated(results),
						new Function<AlbumInfo, Iterable<CoverArtResult>>() {

							@Override
							public Iterable<CoverArtResult> apply(AlbumInfo from) {
								// get() is reached only for albums that passed filterPopulated;
								// the value is cast through raw Iterable so it can be returned as
								// cover art results.
								return (Iterable) from.getProperty(PropertyKeys.COVER_ART).get();
							}
						})));
	}

	protected Iterable<AlbumInfo> retrieveAll(AlbumQuery query, HttpClientConfiguration httpConfig) {
		// Collecting the stream fetches all batches before conversion and gives a list that can be
		// iterated more than once.
		return ResultBatch.flatten(this.createInformationSource().retrieve(query, httpConfig)).collect(java.util.stream.Collectors.toList());
	}

	/**
	 * A new source is requested on every retrieveAll call.
	 */
	protected abstract InformationSource createInformationSource();

	private static Iterable<AlbumInfo> filterPopulated(Iterable<AlbumInfo> results) {
		return Iterables.filter(results, new Predicate<AlbumInfo>() {
			@Override
			public boolean apply(AlbumInfo input) {
				return input.getProperty(PropertyKeys.COVER_ART).populated();
			}
		});
	}

	public static AlbumQuery albumQuery(ReleaseDescription release, CoverArtConstraints[] constraints,
			HttpClientConfiguration httpConfig) {
		// The constraints and HTTP configuration travel inside the query as an included
		// CoverArtConstraintsProperty.
		return AlbumQuery.create().releaseDescription(release)
				.include(new Property[] { new CoverArtConstraintsProperty(constraints, httpConfig) });
	}

	public static Collection<CoverArtResult> removeDuplicates(List<CoverArtResult> results) {
		Set<URI> reportedUrls = new HashSet<URI>();
		List<CoverArtResult> toReturn = Lists.newArrayList();
		for (CoverArtResult coverArtResult : results) {
			// Set.add returns false for a URI already seen, so only the first result per location
			// keeps its place; for example [A(u1), B(u2), C(u1)] gives [A, B].
			if (reportedUrls.add(coverArtResult.getImageInfo().getLocation().getIdentifier())) {
				toReturn.add(coverArtResult);
			}
		}
		return toReturn;
	}
}
