/*
 * Holds the parameters and HTTP configuration that concrete queries share, and passes property
 * lookups through to the parameters. withParams and getMethod throw UnsupportedOperationException,
 * so subclasses that need them must override them.
 */
package com.talvolor.bliss.music.info;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import org.apache.commons.httpclient.HttpMethod;

/**
 * A query holding its parameters and HTTP configuration.
 */
public abstract class BaseQuery<C extends XmlHttpQueryContext, I> implements XmlHttpQuery<C, I> {
    private final QueryParams queryParams;
    protected final HttpClientConfiguration httpConfig;

    public BaseQuery(final QueryParams queryParams, final HttpClientConfiguration httpConfig) {
        this.queryParams = queryParams;
        this.httpConfig = httpConfig;
    }

    public QueryParams getQueryParams() {
        return queryParams;
    }

    public Property<?>[] getProps() {
        return queryParams.getProps();
    }

    public Property<?>[] getAllProps() {
        // Gives the included properties followed by those results must have, as one new array.
        return queryParams.getAllProps();
    }

    public XmlHttpQuery<C, I> withParams(final QueryParams params) {
        throw new UnsupportedOperationException();
    }

    public HttpMethod getMethod() {
        throw new UnsupportedOperationException();
    }
}
