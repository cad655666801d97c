/*
 * Album info that is its own info value, carrying the URL and score of its source data and a map
 * of properties. Property changes go through update, which builds a new instance instead of
 * changing this one.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * The info is itself the AlbumInfo, so getInfo returns this.
 */
public class ImmutableAlbumInfo extends ScoredAndLocatedImmutableInfo<AlbumInfo> implements AlbumInfo {

    public ImmutableAlbumInfo(final URL dataUrl, final double score) {
        // Starts with no properties; the empty map is typed to match the parameter of the full
        // constructor.
        this(dataUrl, score, Collections.<PropertyKey<?>, Option<? extends Object>>emptyMap());
    }

    public ImmutableAlbumInfo(final URL dataUrl, final double score,
                             final Map<PropertyKey<?>, Option<? extends Object>> properties) {
        super(dataUrl, score, properties);
    }

    /**
     * Keeps this info's URL and score and swaps in only the new property map, so each change
     * yields a fresh album info.
     */
    protected ImmutableAlbumInfo update(final ImmutableMap<PropertyKey<?>, Option<?>> newMap) {
        return new ImmutableAlbumInfo(getData(), getScore(), newMap);
    }

    public AlbumInfo getInfo() {
        return this;
    }
}
