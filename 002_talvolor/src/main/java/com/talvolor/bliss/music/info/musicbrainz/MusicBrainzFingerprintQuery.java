/*
 * Scores candidate releases for a set of tracks from their audio fingerprints and yields the best
 * as AlbumInfo. voteForReleases runs one AcoustID lookup over the tracks' existing files and
 * keeps, for each track, the releases of results scoring over 0.8. trackScore rates each
 * track–release pair by position. execute then merges pairs by release ID, combines track count,
 * subclass validation, country and track scores into one weighted mean, and keeps releases scoring
 * at least 0.5. Results come lazily, best first, each fetched from MusicBrainz by ID, and the
 * shared MusicBrainzQueryContext records returned releases so ones already queried are skipped.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.TrackFunctions;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.BaseQuery;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodePredicates;
import com.talvolor.bliss.policy.tag.auto.AcoustidLookup;
import com.talvolor.bliss.policy.tag.auto.AcoustidLookupResult;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.bliss.policy.tag.auto.Medium;
import com.talvolor.bliss.policy.tag.auto.Release;
import com.talvolor.collections.CachingLazyIterable;
import com.talvolor.musicbrainz.query.ReleaseLookup;
import com.talvolor.musicbrainz.query.ReleaseLookupBuilder;
import com.talvolor.util.NumberPredicates;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

import scala.Option;
import scala.collection.JavaConversions;

abstract class MusicBrainzFingerprintQuery extends BaseQuery<MusicBrainzQueryContext, AlbumInfo> implements MusicBrainzQuery<AlbumInfo> {
    private static final Logger LOG = Logger.getLogger(MusicBrainzFingerprintQuery.class);

    /**
     * Gives an optional fingerprint for a storage node; it is handed unchanged to AcoustidLookup
     * in voteForReleases.
     */
    protected final Function<StorageNode, Option<AudioFingerprint<StorageNode>>> fingerprintSupplier;

    public MusicBrainzFingerprintQuery(Property<?>[] props,
                                       double score,
                                       HttpClientConfiguration httpConfig,
                                       Function<StorageNode, Option<AudioFingerprint<StorageNode>>> fingerprintSupplier) {
        super(props, score, httpConfig);
        this.fingerprintSupplier = fingerprintSupplier;
    }

    @Override
    public int getOrder() {
        // Ordering value; the disc ID query returns 2.
        return 5;
    }

    /**
     * A release cut down to the fields execute scores with, keyed only by id so that Release
     * objects with the same ID from different tracks' lookups merge into one entry.
     */
    static class DistinctRelease {
        protected final String id;
        protected final int trackCount;
        protected final String title;
        protected final com.talvolor.util.Option<String> country;

        public DistinctRelease(final String id, final int trackCount, final String title, final com.talvolor.util.Option<String> country) {
            this.id = id;
            this.trackCount = trackCount;
            this.title = title;
            this.country = country;
        }

        public static DistinctRelease of(final Release jsonRelease) {
            return new DistinctRelease(jsonRelease.id(), jsonRelease.track_count(), jsonRelease.title(), com.talvolor.util.Option.notNull(jsonRelease.country()));
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof DistinctRelease)) return false;
            DistinctRelease compare = (DistinctRelease) obj;
            // Only id takes part in equality and hashCode, so two instances with the same id but
            // different track counts, titles or countries are equal.
            return new EqualsBuilder().append(id, compare.id).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(id).toHashCode();
        }
    }

    @Override
    public Iterable<AlbumInfo> execute(final MusicBrainzQueryContext context) throws IOException, InformationSourceException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Performing fingerprint query for " + Joiner.on(",").join(getTracks()));
        }

        // Fewer than three tracks yield no results at all, before any lookup is made.
        if (getTracks().size() < 3) return Collections.emptyList();

        // The cast truncates: 10 tracks give 8, so 2 is passed; 7 tracks give 5.6, cut to 5, so 2
        // is passed.
        int quoracy = (int) (getTracks().size() * 0.8d);
        Multimap<Track, Release> trackReleases = voteForReleases(getTracks().size() - quoracy, context);

        Map<Tuple<Track, Release>, Double> trackReleaseScores = Maps.newHashMap();
        // A pair whose scoring throws IOException is left out of the map, as if no fingerprint had
        // matched it.
        for (Map.Entry<Track, Release> trackReleaseMatch : trackReleases.entries()) {
            try {
                trackReleaseScores.put(new Tuple<Track, Release>(trackReleaseMatch.getKey(), trackReleaseMatch.getValue()), trackScore(trackReleaseMatch.getKey(), trackReleaseMatch.getValue()));
            } catch (IOException e) {
                LOG.warn("IO exception when processing " + trackReleaseMatch.getKey() + ". Will continue with other tracks.", e);
            }
        }

        // Regroups pair scores by release ID. HashMap.put keeps the key object already stored, so
        // the trackCount and country used later come from whichever DistinctRelease for that ID
        // went in first. If one track matched two Release objects with the same ID, the score put
        // last replaces the earlier one.
        Map<DistinctRelease, Map<Track, Double>> releaseTrackScores = Maps.newHashMap();
        for (Map.Entry<Tuple<Track, Release>, Double> trackReleaseMatch : trackReleaseScores.entrySet()) {
            Map<Track, Double> existingTrackScores = releaseTrackScores.get(DistinctRelease.of(trackReleaseMatch.getKey().b));
            if (existingTrackScores == null) {
                existingTrackScores = Maps.newHashMap();
            }
            existingTrackScores.put(trackReleaseMatch.getKey().a, trackReleaseMatch.getValue());
            releaseTrackScores.put(DistinctRelease.of(trackReleaseMatch.getKey().b), existingTrackScores);
        }

        // transformEntries gives a lazy view, so this function, validate included, runs again on
        // each lookup of a release's score.
        Map<DistinctRelease, Double> scores = Maps.transformEntries(releaseTrackScores, new Maps.EntryTransformer<DistinctRelease, Map<Track, Double>, Double>() {
            @Override
            public Double transformEntry(final DistinctRelease release, final Map<Track, Double> trackScores) {
                // A weighted mean of four parts: track-count closeness (weight 1), the subclass's
                // validation score and weight, country (weight 1, only when known, scoring 1 for
                // GB or US) and the mean track score (weight 6). Example: 10 album tracks and a
                // 10-track release give 1; an empty validation adds nothing; country US adds 1; 8
                // tracks scored 1.0 give a mean of 0.8, times 6 = 4.8; the total is 6.8 over
                // weight 8 = 0.85.
                double totalScore = 0;
                int factor = 0;
                double albumTrackCount = getTracks().size();
                // Falls linearly with the difference in track counts and stops at zero: 10 album
                // tracks against a 12-track release give (10 − 2) / 10 = 0.8; against 25 tracks,
                // 0.
                totalScore += Math.max(0, (albumTrackCount - Math.abs(release.trackCount - albumTrackCount)) / albumTrackCount);
                factor++;
                FingerprintValidation validation = validate(release);
                totalScore += validation.score;
                factor += validation.factor;

                if (release.country.populated()) {
                    String country = release.country.get();
                    if (country.equals("GB") || country.equals("US")) {
                        totalScore += 1;
                    }
                    factor += 1;
                }
                Collection<Double> scores = trackScores.values();
                // Album tracks with no fingerprint match for this release count as 0, so the mean
                // is taken over all album tracks, not just the matched ones.
                List<Double> notVoted = Arrays.asList(new Double[Math.max(0, (int) albumTrackCount - scores.size())]);
                Collections.fill(notVoted, 0D);
                List<Double> allScores = ImmutableList.<Double>builder().addAll(scores).addAll(notVoted).build();
                double sum = 0;
                for (Double trackScore : allScores) {
                    sum += trackScore / allScores.size();
                }
                totalScore += sum * 6;
                factor += 6;
                return totalScore / factor;
            }
        });
        // Groups releases with exactly the same score under one key, since the sorted map below
        // can hold each score only once.
        final Map<Double, Collection<DistinctRelease>> scoresToReleases = Multimaps.index(scores.keySet(), new Function<DistinctRelease, Double>() {
            @Override
            public Double apply(DistinctRelease arg0) {
                return scores.get(arg0);
            }
        }).asMap();

        Ordering<Comparable<Double>> sortScoresDescending = Ordering.natural().reverse();

        // Scores are filtered with NumberPredicates.atLeast(0.5) and the rest sorted highest
        // first; releases sharing a score come out in the order their group holds them.
        Map<Double, Collection<DistinctRelease>> onlyScoresAbovePointFive = Maps.filterKeys(scoresToReleases, NumberPredicates.<Double>atLeast(0.5));
        final ImmutableSortedMap<Double, Collection<DistinctRelease>> sortedByScore = ImmutableSortedMap.copyOf(onlyScoresAbovePointFive, sortScoresDescending);

        // Nothing is fetched here: each MusicBrainz lookup happens only when the caller asks for
        // the next AlbumInfo, so stopping early avoids the remaining requests.
        return CachingLazyIterable.createFromIterator(new AbstractIterator<AlbumInfo>() {
            final Iterator<DistinctRelease> distinctReleases = Iterators.concat(
                    Iterators.transform(sortedByScore.entrySet().iterator(), new Function<Map.Entry<Double, Collection<DistinctRelease>>, Iterator<DistinctRelease>>() {
                        @Override
                        public Iterator<DistinctRelease> apply(final Map.Entry<Double, Collection<DistinctRelease>> arg0) {
                            return arg0.getValue().iterator();
                        }
                    }));

            @Override
            protected AlbumInfo computeNext() {
                if (!distinctReleases.hasNext()) {
                    return endOfData();
                }
                while (distinctReleases.hasNext()) {
                    DistinctRelease releaseId = distinctReleases.next();
                    ReleaseLookup lookup = ReleaseLookupBuilder.forMbid(releaseId.id).createLookup(httpConfig());
                    try {
                        com.talvolor.util.Option<com.talvolor.musicbrainz.Release> releaseOption = lookup.execute();
                        // Missing releases, releases the context has already seen and failed
                        // lookups are skipped, moving on to the next candidate rather than ending
                        // the iteration.
                        if (!releaseOption.populated()) continue;
                        com.talvolor.musicbrainz.Release release = releaseOption.get();
                        if (context.hasQueried(release)) {
                            continue;
                        }
                        // Recording the release in the shared context lets any query using the
                        // same context see it through hasQueried, and voteForReleases passes the
                        // context's queried releases to AcoustidLookup.
                        context.queried(release);

                        return MusicBrainzReleaseFunctions.toAlbumInfo(getScore(), getProps(), httpConfig()).apply(release);
                    } catch (IOException e) {
                        LOG.error("Failed to query " + releaseId.id + ". Will try with next release", e);
                    }
                }
                return endOfData();
            }
        });
    }

    /**
     * Subclass hook adding its own score and weight to a release's total; the weight joins the
     * divisor, so score 2 with factor 3 adds 2 to the total and 3 to the weight.
     */
    protected abstract FingerprintValidation validate(DistinctRelease release);

    /**
     * execute and the scoring call this repeatedly and use its size as the album's track count.
     */
    protected abstract Collection<Track> getTracks();

    /**
     * Immutable pair of a score and a weight; each setter returns a new instance, so calls chain
     * from create(), e.g. create().score(1).factor(2).
     */
    public static class FingerprintValidation {
        private final int score;
        private final int factor;

        private FingerprintValidation(int score, int factor) {
            this.score = score;
            this.factor = factor;
        }

        public static FingerprintValidation create() {
            return new FingerprintValidation(0, 0);
        }

        public FingerprintValidation score(int score) {
            return new FingerprintValidation(score, factor);
        }

        public FingerprintValidation factor(int factor) {
            return new FingerprintValidation(score, factor);
        }
    }

    /**
     * Rates one pair by the distance between the position of the first track on the release's
     * first medium and the album track's number: 0 apart scores 1.0, 1 apart 0.6, 2 apart 0.3,
     * further apart 0. With no medium, no track or no track number it returns 1, so an unknown
     * position does not lower the score.
     */
    private double trackScore(final Track albumTrack, final Release release) throws IOException {
        double totalScore = 0;
        int factor = 0;

        Medium[] mediums = release.mediums();
        if (mediums.length > 0) {
            com.talvolor.bliss.policy.tag.auto.Track[] tracks = mediums[0].tracks();
            if (tracks.length > 0) {
                com.talvolor.bliss.policy.tag.auto.Track matchedTrack = tracks[0];
                if (albumTrack.getTrackNumber().populated()) {
                    //the further the matched position is from the track number, the lower the score
                    int diff = Math.abs(matchedTrack.position() - albumTrack.getTrackNumber().get());
                    switch (diff) {
                        case 0:
                            totalScore += 1.0;
                            break;
                        case 1:
                            totalScore += 0.6;
                            break;
                        case 2:
                            totalScore += 0.3;
                            break;
                    }
                    factor++;
                }
            }
        }
        return factor == 0 ? 1 : totalScore / factor;
    }

    /**
     * Makes a single AcoustID lookup for all tracks whose first storage node exists, passing the
     * context's already queried releases. It then maps each track to the releases of its results
     * scoring above 0.8, deduplicated per track by Release equality. Tracks with no file or no
     * strong result get no entries.
     */
    private Multimap<Track, Release> voteForReleases(final int minimum, final MusicBrainzQueryContext ctx) {
        //collect the releases found by each track's fingerprint
        Multimap<Track, Release> multimap = ArrayListMultimap.create();
        Iterable<StorageNode> extantSns = Iterables.filter(Iterables.transform(getTracks(), TrackFunctions.FIRST_STORAGE_NODE), StorageNodePredicates.EXISTS);
        Map<StorageNode, scala.collection.immutable.List<AcoustidLookupResult>> results = JavaConversions.mapAsJavaMap(AcoustidLookup.forItems(httpConfig(), JavaConversions.asScalaIterator(ctx.queriedReleases().iterator()), fingerprintSupplier, JavaConversions.iterableAsScalaIterable(extantSns)));
        for (Track track : getTracks()) {
            scala.collection.Iterable<AcoustidLookupResult> trackResults = results.get(TrackFunctions.FIRST_STORAGE_NODE.apply(track));
            Iterable<AcoustidLookupResult> javaTrackResults;
            // A track whose storage node was filtered out or not matched has no entry in the
            // results map.
            if (trackResults == null) {
                javaTrackResults = ImmutableList.of();
            } else {
                javaTrackResults = JavaConversions.asJavaIterable(trackResults);
            }
            multimap.putAll(track, ImmutableSet.copyOf(Iterables.concat(Iterables.transform(Iterables.filter(javaTrackResults, new Predicate<AcoustidLookupResult>() {
                @Override
                public boolean apply(final AcoustidLookupResult arg0) {
                    if (arg0.score() > 0.8) return true;
                    return false;
                }
            }), new Function<AcoustidLookupResult, Iterable<Release>>() {
                @Override
                public Iterable<Release> apply(final AcoustidLookupResult arg0) {
                    return ImmutableList.copyOf(arg0.releases());
                }
            }))));
        }
        return multimap;
    }

    public GetMethod getMethod() {
        throw new UnsupportedOperationException();

    }
}
