/*
 * Evaluates the album-artist tag for album sync and decides which tags on which storage nodes a
 * chosen suggestion should write. Both compliancePartCreator overloads build a standard
 * lazy-response creator that gets suggestions from the given LazyLookup and turns each one into
 * responses through SerializationHelper. One overload works from a single track's current values;
 * the other loads the values for the whole album. tagsToSet picks the targets: album-artist on
 * every track node when any track already has an album-artist value, plus artist on tracks whose
 * artist matches one of those values. When nothing was picked, it falls back to album-artist on
 * every node.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.AggregatedResponse;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.PolicyDescriptions;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.collections.IterablePredicates;
import com.talvolor.google.base.Optionals;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

class AlbumArtistEvaluator extends CorrectnessEvaluators.StringEvaluator {

    public AlbumArtistEvaluator(TagPolicyConfiguration tagConfig,
            com.google.common.base.Function<? super Platform, ? extends TagSource> tagSource
    ) {
        super(tagConfig, tagSource);
    }

    /**
     * Single-track variant: the entry is wrapped in a one-element map, so tagsToSet sees only that
     * track's nodes and values.
     */
    @Override
    protected SyncCompliancePartCreator compliancePartCreator(SyncAssessmentInput input,
            LazyLookup suggestionsSupplier,
            Map.Entry<Track, Optional<Iterable<String>>> trackToCurrentNotTopVotedValues) {
        ImmutableMap<Track, Optional<Iterable<String>>> currentValuesAsMap = ImmutableMap.copyOf(ImmutableList.of(trackToCurrentNotTopVotedValues));
        return SyncCompliancePartCreator.Creators.standardFieldLazyResponses()
                .withLazyResponseLookup(
                        suggestionsSupplier
                )
                .withResponseCreator(
                        SerializationHelper.createResponseCreator(PolicyDescriptions.Sync.DESCRIPTOR,
                                tagsToSet(currentValuesAsMap))
                )
                ;
    }

    /**
     * Album-wide variant: targets come from the current values of this evaluator's tag on every
     * track of input.album.
     */
    @Override
    protected SyncCompliancePartCreator compliancePartCreator(SyncAssessmentInput input, LazyLookup suggestionsSupplier) {
        return SyncCompliancePartCreator.Creators.standardFieldLazyResponses()
                .withLazyResponseLookup(
                        suggestionsSupplier
                )
                .withResponseCreator(
                        SerializationHelper.createResponseCreator(PolicyDescriptions.Sync.DESCRIPTOR,
                                tagsToSet(loadPropertiesByTrack(input.album, this.getTag())))
                );
    }

    @Override
    protected SyncScore<String> createSyncScore(double score) {
        return SyncScore.albumTagScore(score);
    }

    /**
     * Example: tracks A and B have album-artist values ["X"], A's artist is "X" and B's is "Y".
     * The result maps ALBUM_ARTIST to the nodes of A and B, and ARTIST to the first node of A.
     */
    private ListMultimap<Tag, StorageNode> tagsToSet(Map<Track, Optional<Iterable<String>>> trackToCurrentValues) {
        ListMultimap<Tag, StorageNode> tagsToSet = MultimapBuilder.hashKeys().arrayListValues().build();

        // Absent optionals contribute nothing and present ones are flattened to their values;
        // duplicates are kept.
        List<String> currentAlbumArtistTagValues = trackToCurrentValues.values().stream()
                .flatMap(vals -> vals.asSet().stream())
                .flatMap(vals -> StreamSupport.stream(vals.spliterator(), false))
                .collect(Collectors.toList());

        // Collects every storage node of every track, in the map's key order.
        List<? extends StorageNode> trackSns = trackToCurrentValues.keySet().stream()
                .map(Track::getStorageNodes)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Album-artist is targeted here only when at least one track already has a value.
        if (!currentAlbumArtistTagValues.isEmpty()) {
            tagsToSet.putAll(CommonTags.ALBUM_ARTIST, trackSns);
        }

        Map<Track, Optional<Iterable<String>>> trackArtistVals = new HashMap<>();
        for (Track track : trackToCurrentValues.keySet()) {
            trackArtistVals.put(track, Optionals.absentIfEmpty(track.getProperties(CommonTags.ARTIST)));
        }

        trackArtistVals
                .forEach((track, artistTag) -> {
                    artistTag.asSet()
                            .forEach(artistTags -> {
                                // A track is selected when any of its artist values is in the
                                // album-artist list; with an empty list, no track is selected.
                                Predicate<? super String> isSameValueAsAnAlbumArtist = IterablePredicates.in(currentAlbumArtistTagValues)::test;
                                if (Iterables.any(artistTags, isSameValueAsAnAlbumArtist)) {
                                    // Only the track's first storage node gets the artist write,
                                    // and iterator().next() throws NoSuchElementException if the
                                    // track has no nodes.
                                    tagsToSet.put(CommonTags.ARTIST, track.getStorageNodes().iterator().next());
                                }
                            });
                });

        // Reached when no track has an album-artist value, because no artist can match an empty
        // list. The map is therefore empty only when there are no track nodes.
        if (tagsToSet.isEmpty()) {
            tagsToSet.putAll(CommonTags.ALBUM_ARTIST, trackSns);
        }
        return tagsToSet;
    }

    /**
     * A static method builds the creator, so the lambda captures only the descriptor and the
     * target map, not the evaluator.
     */
    static class SerializationHelper implements Serializable {

        private static Function<IndividualTagSyncComplianceAssessmentPart.Suggestion, Response> createResponseCreator(PolicyDescriptor policyDescriptor,
                ListMultimap<Tag, StorageNode> tagsToSet) {
            // The intersection cast makes the returned function serializable.
            return (Function<IndividualTagSyncComplianceAssessmentPart.Suggestion, Response> & Serializable) suggestion -> {
                IndividualTagSyncComplianceAssessmentPart.Suggestion sugg = suggestion;
                if (sugg.value.isPresent()) {
                    String value = sugg.value.get();
                    // Creates one SetTagResponse per tag, each with that tag's nodes from asMap.
                    // The keys are hashed, so the order of the responses is not fixed.
                    List<Response> setTagResps = tagsToSet.asMap().entrySet().stream()
                            .map(entry -> {
                                Option<String> descriptor = Option.some(IndividualTagSyncComplianceAssessmentPart.createResponseDescriptor(policyDescriptor, entry.getKey()));
                                // No probability and no title override are passed here, unlike in
                                // IndividualTagSyncComplianceAssessmentPart.
                                SetTagResponse setTagResponse = new SetTagResponse(descriptor,
                                        entry.getValue(),
                                        entry.getKey(),
                                        value,
                                        Optional.absent());
                                return setTagResponse;
                            })
                            .collect(Collectors.toList());

                    // For example, value "X" with both tags chosen gives "Set album artist to X"
                    // holding two set responses.
                    return AggregatedResponse.fromResponses("Set album artist to " + value, setTagResps);

                }
                // An empty suggestion has no removal path here and fails with
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
            };
        }

    }
}
