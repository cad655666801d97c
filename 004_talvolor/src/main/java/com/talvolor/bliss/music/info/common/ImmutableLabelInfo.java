/*
 * Label information tied to a data URL and a score, with property values held in a map; each
 * property update produces a new instance rather than changing this one.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.LabelInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

public class ImmutableLabelInfo
        extends ScoredAndLocatedImmutableInfo<LabelInfo> implements LabelInfo {

    public ImmutableLabelInfo(final URL dataUrl, final double score) {
        // Starts with no properties; the empty map is immutable.
        this(dataUrl, score, Collections.<PropertyKey<?>, Option<? extends Object>>emptyMap());
    }

    public ImmutableLabelInfo(
            final URL dataUrl,
            final double score,
            final Map<PropertyKey<?>, Option<? extends Object>> properties
                             ) {
        super(dataUrl, score, properties);
    }

    protected ImmutableLabelInfo update(ImmutableMap<PropertyKey<?>, Option<?>> newMap) {
        // Keeps the same URL and score, so updateProperty changes only the map.
        return new ImmutableLabelInfo(getData(), getScore(), newMap);
    }

    public LabelInfo getInfo() {
        // The class is itself the LabelInfo, so no conversion is needed.
        return this;
    }

}
