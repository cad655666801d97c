package com.talvolor.google.collections;

import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;

public class Multisets {

    /**
     * The elements that occur most often, with their counts, in the multiset's order; more than one
     * when they tie.
     */
    public static <T> Multiset<T> getTopVotedEntries(Multiset<T> votes) {
        int highest = 0;
        for (Multiset.Entry<T> entry : votes.entrySet()) {
            highest = Math.max(highest, entry.getCount());
        }
        ImmutableMultiset.Builder<T> top = ImmutableMultiset.builder();
        for (Multiset.Entry<T> entry : votes.entrySet()) {
            if (entry.getCount() == highest) {
                top.addCopies(entry.getElement(), entry.getCount());
            }
        }
        return top.build();
    }
}
