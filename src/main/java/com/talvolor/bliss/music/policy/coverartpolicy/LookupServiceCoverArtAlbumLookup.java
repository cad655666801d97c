/*
 * Finds candidate cover art for an album through a lookup service keyed by a release description
 * built from the album alone. The linked releases it returns are filtered to those with a
 * populated cover-art property, and their cover-art results are flattened into one iterable.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.platform.lookup.LookupResult;
import com.talvolor.bliss.platform.lookup.LookupService;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import javax.inject.Inject;

public class LookupServiceCoverArtAlbumLookup implements CoverArtAlbumLookup {
	private final LookupService<ReleaseDescription, ? extends AlbumInfo> ls;

	@Inject
	public LookupServiceCoverArtAlbumLookup(LookupService<ReleaseDescription, ? extends AlbumInfo> ls) {
		this.ls = ls;
	}

	@Override
	public Iterable<CoverArtResult> lookupResults(Album album, double probability, boolean force) {
		ReleaseDescription relDesc = ReleaseDescriptions.justAlbum(album);
		if (force) {
			ls.flush(relDesc);
		}

		LookupResult<? extends AlbumInfo> results = ls.lookup(relDesc);

		// An exception carried in the result is rethrown: runtime exceptions and errors as they
		// are, checked ones wrapped in RuntimeException.
		if (results.getException().isPresent()) {
			throw Throwables.propagate(results.getException().get());
		}

		// The stream is collected into a list because a stream can be consumed only once, while
		// the lazy iterable returned below is re-walked on every iteration.
		Iterable<? extends AlbumInfo> linkedRels = results.getLinkedReleases().collect(java.util.stream.Collectors.toList());

		return convertAlbumInfoToCoverArtResults(linkedRels);
	}

	/**
	 * Returns lazy views: the filter and transform run again each time the result is iterated. For
	 * example, two populated infos holding 2 and 1 results yield 3 results in order.
	 */
	public static Iterable<CoverArtResult> convertAlbumInfoToCoverArtResults(Iterable<? extends AlbumInfo> results) {
		Iterable<Iterable<CoverArtResult>> foo = Iterables.transform(filterPopulated(results),
				new Function<AlbumInfo, Iterable<CoverArtResult>>() {

					@Override
					public Iterable<CoverArtResult> apply(AlbumInfo from) {
						return from.getProperty(PropertyKeys.COVER_ART).get();
					}
				});

		return Iterables.concat(foo);
	}

	/**
	 * Filtering first guarantees get() is only called on populated properties.
	 */
	private static Iterable<? extends AlbumInfo> filterPopulated(Iterable<? extends AlbumInfo> results) {
		return Iterables.filter(results, new Predicate<AlbumInfo>() {

			@Override
			public boolean apply(AlbumInfo input) {
				return input.getProperty(PropertyKeys.COVER_ART).populated();
			}
		});
	}

}
