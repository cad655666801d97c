package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;
import com.google.common.collect.Streams;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * An implementation of {@link CoverArtAlbumLookup} that does nothing but filter results based on some
 * additional predicate(s). It relies on its passed {@link CoverArtAlbumLookup} to do the lookup and return candidate
 * results that may be filtered out based on the {@code Collection<Predicate<CoverArtResult>> filters}.
 */
public class FilteredCoverArtAlbumLookup implements CoverArtAlbumLookup {

	private final CoverArtAlbumLookup wrapped;
	private final Collection<Predicate<CoverArtResult>> filters;

	@Inject
	public FilteredCoverArtAlbumLookup(CoverArtAlbumLookup wrapped, Collection<Predicate<CoverArtResult>> filters) {
		super();
		this.wrapped = wrapped;
		this.filters = filters;
	}

	@Override
	public Iterable<CoverArtResult> lookupResults(Album album, double probability, boolean force) {
		// Each predicate is chained onto the wrapped stream with Stream::filter, so a result
		// survives only if every filter accepts it, and with no filters everything passes. The
		// combiner is never called because filters.stream() is sequential.
		Stream<CoverArtResult> reduce = filters.stream().reduce(Streams.stream(wrapped.lookupResults(album, probability, force)), Stream::filter,
				(first,second)-> Streams.concat(first, second));
		return reduce.collect(Collectors.toList());
	}

}
