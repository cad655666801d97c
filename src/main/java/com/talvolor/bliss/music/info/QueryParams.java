package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;
import com.google.common.collect.ObjectArrays;

/**
 * What a query asks for: the properties to include, those results must have, how many results at
 * most and the least score.
 */
public class QueryParams {
    private final Property<?>[] props;
    private final Property<?>[] mustProps;
    private final Option<Integer> maxCount;
    private final QueryCertainty certainty;

    public QueryParams(final Property<?>[] props, final Property<?>[] mustProps, final Option<Integer> maxCount,
                       final QueryCertainty certainty) {
        this.props = props.clone();
        this.mustProps = mustProps.clone();
        this.maxCount = maxCount;
        this.certainty = certainty;
    }

    public Property<?>[] getProps() {
        return props.clone();
    }

    public Property<?>[] getMustProps() {
        return mustProps.clone();
    }

    public Property<?>[] getAllProps() {
        return ObjectArrays.concat(props, mustProps, Property.class);
    }

    public Option<Integer> getMaxCount() {
        return maxCount;
    }

    public QueryCertainty getCertainty() {
        return certainty;
    }
}
