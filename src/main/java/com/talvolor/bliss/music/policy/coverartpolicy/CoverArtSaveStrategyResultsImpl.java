/*
 * Collects cover art storage outcomes in three lists that may be filled from several threads;
 * every method locks the instance.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Records the outcome of saving cover art and replays it to visitors: successes, then failures,
 * then alternatives, then finished.
 */
public class CoverArtSaveStrategyResultsImpl implements CoverArtStorageStrategyResults {

	private final List<URI> successes = new ArrayList<>();
	private final List<CoverArtStorageFailure> failures = new ArrayList<>();
	private final List<List<CoverArtResult>> alternatives = new ArrayList<>();

	@Override
	public synchronized void successfullyComplied(final URI localCoverArtFile) {
		// Within each kind, outcomes keep the order in which they arrived.
		successes.add(localCoverArtFile);
	}

	@Override
	public synchronized void failedToComply(final CoverArtStorageFailure failure) {
		failures.add(failure);
	}

	@Override
	public synchronized void unsure(final Collection<CoverArtResult> uncertainMatches) {
		// Copying keeps later changes to the caller's collection out of the record;
		// ImmutableList.copyOf rejects null elements.
		alternatives.add(ImmutableList.copyOf(uncertainMatches));
	}

	/**
	 * The lock is held for the whole replay, so visitor callbacks run under it and any new outcome
	 * waits until finished has been called.
	 */
	@Override
	public synchronized void visit(final CoverArtStorageStrategyResultsVisitor visitor) {
		for (final URI uri : successes) {
			visitor.success(uri);
		}
		for (final CoverArtStorageFailure failure : failures) {
			visitor.failure(failure);
		}
		for (final List<CoverArtResult> coverArtResults : alternatives) {
			visitor.alternatives(coverArtResults);
		}
		// finished is called even when nothing was recorded.
		visitor.finished();
	}
}
