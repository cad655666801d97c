/*
 * Merges several storage results into one for reporting. visit runs a collecting visitor over each
 * child and then replays everything to the caller's visitor, grouped by kind: successes, then
 * failures, then alternatives, then a single finished call. The recording methods do nothing on
 * the composite itself.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

class CompositeCoverArtSaveStrategyResults implements CoverArtStorageStrategyResults {

    /**
     * A set, so a child passed twice is visited only once, and the order in which children are
     * visited is not fixed.
     */
    private final Set<CoverArtStorageStrategyResults> results;

    public CompositeCoverArtSaveStrategyResults(Set<CoverArtStorageStrategyResults> results) {
        this.results = results;
    }

    public CompositeCoverArtSaveStrategyResults(CoverArtStorageStrategyResults... results) {
        this(Sets.newHashSet(results));
    }

    @Override
    public void
    successfullyComplied(URI localCoverArtFile) {

    }

    @Override
    public void failedToComply(CoverArtStorageFailure failure) {

    }

    @Override
    public void visit(final CoverArtStorageStrategyResultsVisitor visitor) {
        final List<CoverArtStorageFailure> failures = new ArrayList<>();
        final List<URI> successes = new ArrayList<>();
        final List<List<CoverArtResult>> alternatives = new ArrayList<>();
        CoverArtStorageStrategyResultsVisitor compositesVisitor = new CoverArtStorageStrategyResultsVisitor() {
            @Override
            public void failure(CoverArtStorageFailure failure) {
                failures.add(failure);
            }

            @Override
            public void finished() {

            }

            @Override
            public void success(URI success) {
                successes.add(success);
            }

            @Override
            public void alternatives(List<CoverArtResult> newAlternatives) {
                alternatives.add(newAlternatives);
            }
        };

        for (CoverArtStorageStrategyResults result : results) {
            result.visit(compositesVisitor);
        }

        // For example, children reporting (success s1, failure f1) and (success s2) replay as s1
        // and s2 in set order, then f1, then finished.
        for (URI uri : successes) {
            visitor.success(uri);
        }

        for (CoverArtStorageFailure failure : failures) {
            visitor.failure(failure);
        }

        for (List<CoverArtResult> coverArtResults : alternatives) {
            visitor.alternatives(coverArtResults);
        }

        visitor.finished();
    }

    @Override
    public void unsure(Collection<CoverArtResult> uncertainMatches) {

    }

}
