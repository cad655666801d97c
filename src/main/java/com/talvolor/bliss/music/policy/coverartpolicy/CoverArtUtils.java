package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultFunctions;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantNotEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedDataSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.SizeCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultPredicates;
import com.talvolor.collections.Iterables2;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Static helpers shared by the cover art save strategies. They assess existing art against
 * constraints and turn web lookup results into responses.
 */
public class CoverArtUtils {
    private static final Logger LOG = Logger.getLogger(CoverArtUtils.class);


    /**
     * Score at or above which a cover art lookup result is considered definite
     */
    public static final double DEFINITE_RESULT = 0.75;


    /**
     * Runs every assessor against the same artwork and returns one assessment per assessor, in
     * iteration order. An IOException from one assessor becomes a FailedDataSizeCoverArtAssessment
     * in that slot, and the remaining assessors still run. Empty constraints give an empty array.
     */
    public static CoverArtAssessment[] assessAgainstConstraints(final Artwork existingArt, final StorageStrategyInstaller installer, final StorageStrategyContext storageStrategyContext,
            Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints) throws IOException {
        // ImmutableList.copyOf throws on a null assessor, so a null entry fails here rather than
        // inside the transform.
        return Iterables.toArray(Iterables.transform(ImmutableList.copyOf(constraints), new Function<CoverArtConstraintsAssessor, CoverArtAssessment>() {
            public CoverArtAssessment apply(CoverArtConstraintsAssessor input) {
                try {
                    return input.assess(existingArt, installer, storageStrategyContext);
                } catch (IOException e) {
                    String message = "Failed to read " + existingArt + "; will return not compliant";
                    LOG.warn(message, e);
                    return new FailedDataSizeCoverArtAssessment(message);
                }
            }
        }), CoverArtAssessment.class);
    }

    /**
     * A storage node that no longer exists is reported as compliant, not failed. The whole album
     * is logged with it for diagnosis.
     */
    public static CoverArtAssessment handleFileNotFoundWhenAssessing(StorageNode sn, Album album) {
        RemoveEmbeddedArtCoverSaveStrategy.LOG.warn(sn + " could not be found. Will assume the data model is out of date and return compliant. Full album: "
                + album);
        return new CompliantNotEmbeddedCoverArtAssessment();
    }

    /**
     * Returns the first SizeCoverArtAssessment in array order and ignores any later ones. Returns
     * none when the array holds no size assessment, including when it is empty.
     */
    public static Option<SizeCoverArtAssessment> findSizeAssessment(CoverArtAssessment[] constraintAssessment) {
        Iterable<SizeCoverArtAssessment> sizeAssessments = Iterables.filter(ImmutableList.copyOf(constraintAssessment), SizeCoverArtAssessment.class);
        if (Iterables.isEmpty(sizeAssessments)) {
            return Option.none();
        }
        return Option.some(sizeAssessments.iterator().next());
    }


    /**
     * Creates responses from the looked up cover art results
     *
     * @param probability        The probability to filter the results by
     * @param preferredProbabilty If there are any results with higher probability than this, just return those.
     * @param force              Whether or not to bypass the lookup strategy's cache
     */
    public static Iterable<? extends Response> createResponsesFromCacheAndLookup(final Album album, CoverArtAlbumLookup webCoverArtLookupStrategy, final StorageStrategyInstaller ssi,
                                                                                final double probability, final double probabilityOverride, double preferredProbabilty, boolean force) {
        // Every response from this overload gets the fixed probabilityOverride as its score,
        // whatever the result scored. The other public overload uses each result's own score.
        return createResponsesFromCacheAndLookup(album, webCoverArtLookupStrategy, probability, preferredProbabilty, force, new Function<CoverArtResult, Response>() {
            public Response apply(CoverArtResult result) {
                return new UserResponseCoverArtAssist(result.getImageInfo(), probabilityOverride, ssi);
            }
        });
    }

    private static Iterable<? extends Response> createResponsesFromCacheAndLookup(final Album album, CoverArtAlbumLookup webCoverArtLookupStrategy,
                                                                                final double probability, double preferredProbabilty, boolean force, Function<CoverArtResult, Response> responseCreator) {
        Iterable<CoverArtResult> lookupResults = lookupResultsQuietly(album, webCoverArtLookupStrategy, probability, preferredProbabilty, force);
        return Iterables.transform(lookupResults, responseCreator);
    }

    /**
     * Creates responses from the looked up cover art results
     *
     * @param probability        The probability to filter the results by
     * @param preferredProbabilty If there are any results with higher probability than this, just return those.
     */
    public static Iterable<? extends Response> createResponsesFromCacheAndLookup(final Album album, CoverArtAlbumLookup webCoverArtLookupStrategy, final StorageStrategyInstaller ssi,
                                                                                final double probability, double preferredProbabilty) {
        // Never forces a fresh lookup, so cached results may be returned.
        return createResponsesFromCacheAndLookup(album, webCoverArtLookupStrategy, probability, preferredProbabilty, false, new Function<CoverArtResult, Response>() {
            public Response apply(CoverArtResult result) {
                return new UserResponseCoverArtAssist(result.getImageInfo(), result.getScore(), ssi);
            }
        });
    }

    /**
     * A failed lookup is logged and turns into an empty result. Callers then see "no new art"
     * instead of an exception. The lookup service's lookup reports its failure unchecked.
     */
    private static Iterable<CoverArtResult> lookupResultsQuietly(Album album, CoverArtAlbumLookup webCoverArtLookupStrategy, double probability, double preferredProbabilty, boolean force) {
        try {
            return Iterables.filter(lookupResults(album, webCoverArtLookupStrategy, probability, preferredProbabilty, force),
                    CoverArtResultPredicates.scoreAtLeast(probability));
        } catch (WebCoverArtLookupException | RuntimeException e) {
            MissingArtCoverArtAssessment.LOG.warn("Error while looking up results for " + album + ". Will not be able to install new art.", e);
            return ImmutableList.of();
        }
    }

    /**
     * @param probability Only results with at least this probability will be returned
     *
     * @param preferredProbabilty If there are any results with higher probability than this, just return those.
     *
     * @param force True to forcibly fetch the results from the lookup strategy, bypassing caches
     */
    public static Iterable<CoverArtResult> lookupResults(Album album, CoverArtAlbumLookup lookup, double probability, double preferredProbabilty, boolean force)
            throws WebCoverArtLookupException {
        // Duplicates are removed first, then results scoring below probability are dropped. Per
        // the contract above, if any remaining result reaches preferredProbabilty, only those
        // results are returned. For example, with probability 0.5 and preferred 0.75, results
        // scoring 0.6 and 0.8 yield only the 0.8 one.
        return Iterables2.guardedIterable(
                Iterables.filter(Iterables2.distinct(lookup.lookupResults(album, probability, force)), CoverArtResultPredicates.scoreAtLeast(probability)),
                CoverArtResultPredicates.scoreAtLeast(preferredProbabilty),
                Ordering.natural().onResultOf(CoverArtResultFunctions.SCORE)
                );
    }
}
