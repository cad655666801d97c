/*
 * Track info that acts as its own info value, with the URL and score of its source data and a
 * property map. Property changes yield a new track info through update.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.TrackInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * The info is itself the TrackInfo, so getInfo returns this.
 */
public class ImmutableTrackInfo extends ScoredAndLocatedImmutableInfo<TrackInfo> implements TrackInfo {

    public ImmutableTrackInfo(final URL dataUrl, final double score) {
        // Begins with no properties, passing an empty map typed for the full constructor.
        this(dataUrl, score, Collections.<PropertyKey<?>, Option<? extends Object>>emptyMap());
    }

    public ImmutableTrackInfo(final URL dataUrl, final double score,
                             final Map<PropertyKey<?>, Option<? extends Object>> properties) {
        super(dataUrl, score, properties);
    }

    /**
     * The URL and score are kept and only the properties change, so every update returns a
     * separate track info.
     */
    protected ImmutableTrackInfo update(final ImmutableMap<PropertyKey<?>, Option<?>> newMap) {
        return new ImmutableTrackInfo(getData(), getScore(), newMap);
    }

    public TrackInfo getInfo() {
        return this;
    }
}
