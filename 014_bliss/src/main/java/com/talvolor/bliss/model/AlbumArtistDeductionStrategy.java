/*
 * Picks the album artist name(s) from the artist tags on an album's files and the artists of its
 * tracks. The result is a single name, the Various Artists name, or a sorted list. Blank names are
 * dropped once, in the constructor, through lazy filtered views, so deduce sees only non-blank
 * names. withAlbumArtists starts with no tracks, and withTrackArtists returns a new strategy that
 * keeps the same album artists, so calls usually run as
 * withAlbumArtists(...).withTrackArtists(...).deduce().
 */
package com.talvolor.bliss.model;

import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.StringUtils;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Ordering;

import java.text.CollationKey;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AlbumArtistDeductionStrategy {
    /**
     * Minimum trackCount for the vote-based rules; below it, two or more distinct track artists
     * already give Various Artists.
     */
    public static final int TRACK_COUNT_QUORACY = 7;
    private final Iterable<String> albumArtists;
    /**
     * Taken as given and not checked against the number of track artists; every half-the-tracks
     * threshold in deduce uses trackCount / 2 with integer division.
     */
    private final int trackCount;
    private final Iterable<String> trackArtists;

    public AlbumArtistDeductionStrategy(Iterable<String> albumArtists, int trackCount, Iterable<String> trackArtists) {
        this.albumArtists = Iterables.filter(albumArtists, StringPredicates.nonBlankString());
        this.trackCount = trackCount;
        this.trackArtists = Iterables.filter(trackArtists, StringPredicates.nonBlankString());
    }

    public static AlbumArtistDeductionStrategy withAlbumArtists(Iterable<String> albumArtists) {
        return new AlbumArtistDeductionStrategy(albumArtists, 0, ImmutableList.of());
    }

    public AlbumArtistDeductionStrategy withTrackArtists(int trackCount, Iterable<String> trackArtists) {
        return new AlbumArtistDeductionStrategy(albumArtists, trackCount, trackArtists);
    }

    /*
     * 1. A single distinct album artist wins.
     * 2. Otherwise a single distinct track artist wins.
     * 3. Several track artists and fewer than TRACK_COUNT_QUORACY tracks give Various Artists.
     * 4. With enough tracks: more distinct track artists than half the tracks give Various Artists;
     *    otherwise an album artist, or a single top track artist, on at least half the tracks wins;
     *    failing that, Various Artists.
     * 5. Otherwise the track artists in natural order.
     */
    public Iterable<String> deduce() {
        // Album artists are compared by collation key, so spellings that collate alike count as
        // one; track artists below are compared as exact strings.
        Set<String> albumArtistSet = distinctArtistNames(albumArtists);
        if (albumArtistSet.size() == 1) {
            return albumArtistSet;
        }

        ImmutableSet<String> trackArtistSet = ImmutableSet.copyOf(trackArtists);
        if (trackArtistSet.size() == 1) {
            return trackArtistSet;
        }

        if (trackArtistSet.size() > 1 && trackCount < TRACK_COUNT_QUORACY) {
            return ImmutableList.of(CommonArtists.VARIOUS_ARTISTS.getName());
        }

        if (trackArtistSet.size() > 1 && trackCount >= TRACK_COUNT_QUORACY) {
            // Example: trackCount 9 gives 9 / 2 = 4, so five distinct track artists give Various
            // Artists, while four go on to the vote checks.
            if (trackArtistSet.size() > trackCount / 2) {
                return ImmutableList.of(CommonArtists.VARIOUS_ARTISTS.getName());
            } else {
                // Counts exact album artist strings; the first entry in HashMultiset iteration
                // order that reaches trackCount / 2 wins, so with several qualifying names the
                // choice follows that order.
                Multiset<String> albumArtistsMultiSet = HashMultiset.create(albumArtists);
                for (Multiset.Entry<String> count : albumArtistsMultiSet.entrySet()) {
                    if (count.getCount() >= trackCount / 2) {
                        return ImmutableList.of(count.getElement());
                    }
                }

                Multiset<String> trackArtistsMultiSet = HashMultiset.create(trackArtists);
                ImmutableMultiset<String> orderedByCount = Multisets.copyHighestCountFirst(trackArtistsMultiSet);
                Multiset<String> topVoted = com.talvolor.google.collections.Multisets.getTopVotedEntries(orderedByCount);
                // A track artist wins only when topVoted holds exactly one element and its count
                // reaches trackCount / 2, e.g. 5 of 9 tracks.
                if (topVoted.elementSet().size() == 1 && topVoted.entrySet().iterator().next().getCount() >= trackCount / 2) {
                    return ImmutableList.of(topVoted.iterator().next());
                } else {
                    return ImmutableList.of(CommonArtists.VARIOUS_ARTISTS.getName());
                }
            }
        }

        // Reached only when no non-blank track artists remain, since every branch for one or more
        // of them returns earlier, so the sorted copy is empty here.
        return Ordering.natural().sortedCopy(trackArtists);
    }

    private Set<String> distinctArtistNames(Iterable<String> artistNames) {
        Map<CollationKey, Map<String, Integer>> groupedArtistNames = StringUtils.countByCollation(artistNames, 0);

        // For each collation group, keeps the spelling with the highest count; findFirst().get()
        // needs each group to hold at least one spelling.
        Set<String> topVoted = groupedArtistNames.values().stream()
                .map(voteMap -> voteMap.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).findFirst().get())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        return topVoted;
    }

}
