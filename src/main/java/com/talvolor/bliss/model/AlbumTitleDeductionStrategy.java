/*
 * Chooses an album title by vote. Non-blank titles are grouped by collation key, and the group
 * with the largest total count wins. Within that group, the most frequent spelling is returned as
 * a one-element list; an empty list is returned when no titles remain.
 */
package com.talvolor.bliss.model;

import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.StringUtils;
import com.google.common.collect.ImmutableMap;

import java.text.CollationKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class AlbumTitleDeductionStrategy {
    private final Collection<String> albumTitles;

    public AlbumTitleDeductionStrategy(Collection<String> titles) {
        // Blank titles are dropped eagerly into a new list, so later changes to the passed
        // collection have no effect.
        this.albumTitles = titles.stream().filter(StringPredicates.nonBlankString()).collect(Collectors.toList());
    }

    public static AlbumTitleDeductionStrategy withAlbumTitles(Collection<String> titles) {
        return new AlbumTitleDeductionStrategy(titles);
    }

    public Iterable<String> deduce() {
        Map<CollationKey, Map<String, Integer>> groupedArtistNames = StringUtils.countByCollation(albumTitles, 0);
        // groups with equal totals keep the first one seen
        TreeMap<Integer, Map.Entry<CollationKey, Map<String, Integer>>> individualVotesByTotal = groupedArtistNames.entrySet().stream()
                .collect(Collectors.toMap(entry -> {
                    // Total votes for one group, e.g. counts {X=2, Y=1} give 3; keying a TreeMap
                    // by these totals puts the highest group last.
                    Integer totalVotesForGroup = entry.getValue().values().stream().reduce(0, (sum, value) -> sum + value);
                    return totalVotesForGroup;
                }, entry -> entry, (first, second) -> first, TreeMap::new));
        // lastEntry is null when there are no titles, which gives an empty map here and an empty
        // result below.
        Map<String, Integer> individualVotesForHighestGroup = Optional
                .ofNullable(individualVotesByTotal.lastEntry())
                .map(highestVote -> highestVote.getValue().getValue())
                .orElseGet(ImmutableMap::of);

        List<String> albumNames = individualVotesForHighestGroup.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .map(albumName -> Arrays.asList(albumName))
                .orElseGet(() -> Arrays.asList());

        return albumNames;
    }
}
