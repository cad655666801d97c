/*
 * Builds a list of XML HTTP queries on demand and narrows each one to the stored properties.
 * Subclasses supply the raw queries through doGetQueries. get() then rewrites every query with
 * forProperties(props) and returns the results as an immutable list.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.XmlHttpQueryContext;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

abstract class DefaultMusicBrainzQuerySupplier<C extends XmlHttpQueryContext, T> implements Supplier<List<XmlHttpQuery<C, T>>> {
    private final Property<?>[] props;
    private final HttpClientConfiguration httpConfig;

    public DefaultMusicBrainzQuerySupplier(final Property<?>[] props, final HttpClientConfiguration httpConfig) {
        this.props = props;
        this.httpConfig = httpConfig;
    }

    /**
     * Each call runs doGetQueries again. The lazy transform is applied once, when copyOf copies it
     * into the list. Guava's ImmutableList.copyOf throws if forProperties returns null for any
     * query.
     */
    @Override public List<XmlHttpQuery<C, T>> get() {
        return ImmutableList.copyOf(Iterables.transform(doGetQueries(props, httpConfig), new Function<XmlHttpQuery<C, T>, XmlHttpQuery<C,T>>() {
            @Override public XmlHttpQuery<C, T> apply(XmlHttpQuery<C, T> query) {
                return query.forProperties(props);
            }
        }));
    }

    protected abstract Iterable<? extends XmlHttpQuery<C, T>> doGetQueries(Property<?>[] props, HttpClientConfiguration httpConfig);
}
