/*
 * Defines serializable functions that, given a tag-sync context, produce a stream of value
 * suggestions for a tag. lazyLookup wraps a function that yields optional scored tag results and
 * sends its output through suggestionsForExpected. lazyLookupForTrackField passes the album and
 * tag source to a function that already builds suggestions.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicyContext;
import com.talvolor.util.stream.Streams;
import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

interface LazyLookup extends Function<TagSyncPolicyContext, Stream<IndividualTagSyncComplianceAssessmentPart.Suggestion>>, Serializable {

    public static <T> LazyLookup lazyLookup(Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> getExpectedProperties) {
        // Nothing is fetched until the returned LazyLookup is applied to a context.
        return pc -> {
            return suggestionsForExpected(getExpectedProperties.apply(pc));
        };
    }

    /**
     * Drops unfound results, filters with distinctByProperty on getValue, drops absent or
     * empty-text values, and turns each remaining result into a Suggestion whose probability is
     * the result's score.
     */
    public static <T> Stream<IndividualTagSyncComplianceAssessmentPart.Suggestion> suggestionsForExpected(Stream<Optional<TagResult<Optional<T>>>> stream) {
        Function<Optional<TagResult<Optional<T>>>, Stream<TagResult<Optional<T>>>> ignoreUnfound
                = (Optional<TagResult<Optional<T>>> optTr) -> {
                    // A found result becomes a one-element stream and an unfound one becomes an
                    // empty stream, so flatMap drops unfound results.
                    return optTr
                            .transform(result -> Stream.of(result))
                            .or(() -> Stream.empty());
                };
        return stream
                .flatMap(ignoreUnfound)
                .filter(Streams.distinctByProperty(TagResult::getValue))
                .filter(tr -> tr.getValue().isPresent() && tr.getValue().get().toString().length() > 0)
                .map(tr -> IndividualTagSyncComplianceAssessmentPart.Suggestion.withProbability(tr.getScore())
                        .apply(tr.getValue().transform(Object::toString)));
    }

    /**
     * Unlike lazyLookup, no filtering is applied: the given function's suggestions are returned as
     * they are.
     */
    public static <T> LazyLookup lazyLookupForTrackField(BiFunction<Album, TagSource, Stream<IndividualTagSyncComplianceAssessmentPart.Suggestion>> getExpectedPropertyInsideTrackResult) {
        return pc -> {
            return getExpectedPropertyInsideTrackResult.apply(pc.getAlbum(), pc.getTagSource());
        };
    }

}
