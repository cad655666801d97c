/*
 * Combines several tag sources into one: a lookup asks each child, in list order, and chains their
 * results into one iterable, with no merging, ranking or de-duplication.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class AggregatedTagSource implements TagSource {

    private final List<TagSource> children;

    public AggregatedTagSource(TagSource... children) {
        this(ImmutableList.copyOf(children));
    }

    public AggregatedTagSource(List<TagSource> children) {
        this.children = children;
    }

    @Override
    public <T> Iterable<TagResult<T>> getExpected(Album album, TagSourceKey<T> key) {

        // Guava's transform and concat give lazy views, so the per-child function runs only as the
        // result is iterated, and again on each new pass.
        return Iterables.concat(Iterables.transform(children, TagSourceFunctions.getExpected(album, key)));
    }
}
