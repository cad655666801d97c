/*
 * Medium info that serves as its own info value, holding the URL and score of the data it came
 * from plus its properties. Updating builds a new medium info, leaving the original untouched.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * The info is itself the MediumInfo, so getInfo returns this.
 */
public class ImmutableMediumInfo extends ScoredAndLocatedImmutableInfo<MediumInfo> implements MediumInfo {

    public ImmutableMediumInfo(final URL dataUrl, final double score) {
        // Delegates with an empty property map, typed to fit the full constructor's parameter.
        this(dataUrl, score, Collections.<PropertyKey<?>, Option<? extends Object>>emptyMap());
    }

    public ImmutableMediumInfo(final URL dataUrl, final double score,
                             final Map<PropertyKey<?>, Option<? extends Object>> properties) {
        super(dataUrl, score, properties);
    }

    /**
     * Carries over this info's URL and score; only the property map is replaced, and a new medium
     * info is returned.
     */
    protected ImmutableMediumInfo update(final ImmutableMap<PropertyKey<?>, Option<?>> newMap) {
        return new ImmutableMediumInfo(getData(), getScore(), newMap);
    }

    public MediumInfo getInfo() {
        return this;
    }
}
