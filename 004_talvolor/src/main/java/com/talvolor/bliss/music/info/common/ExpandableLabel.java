/*
 * A label that answers a query by fanning it out to other labels chosen for each request. retrieve
 * gives the query a source built from a shared stateless context, the HTTP settings and a
 * function. When that function is applied to the query parameters, it asks the subclass for the
 * expanded labels through getExpandedLabels. It then wraps each label in a query whose execution
 * calls that label's retrieve with the original query. Subclasses can build those labels with
 * releaseLabelsForSourceUri, which picks a provider by URI scheme through the lookup passed to the
 * constructor.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.BaseQuery;
import com.talvolor.bliss.music.info.Info;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.LabelProvider;
import com.talvolor.bliss.music.info.LabelProviderLookup;
import com.talvolor.bliss.music.info.QueryParams;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.XmlHttpQueryContext;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public abstract class ExpandableLabel<O extends Info> implements Label<O> {
    /**
     * Maps a source type, here a URI scheme, to an optional provider; read only through
     * provideReleaseLabel.
     */
    protected final LabelProviderLookup<O> labelProviderLookup;

    public ExpandableLabel(LabelProviderLookup<O> labelProviders) {
        this.labelProviderLookup = labelProviders;
    }

    @Override
    public <I> Iterable<? extends O> retrieve(final InfoQuery<I, O> query, final HttpClientConfiguration httpConfig) {
        return query.execute(new UnfilteredQuerySource<ExpandableLabelContext, O>(Suppliers.ofInstance(ExpandableLabelContext.INSTANCE),
                                                                                 httpConfig,
                                                                                 getExpandableLabelQueries(query, httpConfig)));
    }

    private static class ExpandableLabelContext implements XmlHttpQueryContext {
        /**
         * Holds no state, so one instance serves every query, and Suppliers.ofInstance hands back
         * this same object on each get.
         */
        private static final ExpandableLabelContext INSTANCE = new ExpandableLabelContext();
    }

    private <I> Function<QueryParams<O>, List<? extends XmlHttpQuery<ExpandableLabelContext, O>>> getExpandableLabelQueries(
            final InfoQuery<I, O> query,
            final HttpClientConfiguration httpConfig
                                                                                                                           ) {
        return new Function<QueryParams<O>, List<? extends XmlHttpQuery<ExpandableLabelContext, O>>>() {
            @Override
            public List<? extends XmlHttpQuery<ExpandableLabelContext, O>> apply(final QueryParams<O> queryParams) {
                // Copied into a list because Lists.transform needs a List and getExpandedLabels
                // returns any Iterable; the copy also fixes the set of labels at this point.
                // Lists.transform is a lazy view, so a new query object is built each time an
                // element is read.
                final ImmutableList<Label<O>> expandedLabels = ImmutableList.copyOf(getExpandedLabels(queryParams, httpConfig));
                return Lists.transform(expandedLabels, new Function<Label<O>, XmlHttpQuery<ExpandableLabelContext, O>>() {
                    @Override
                    public XmlHttpQuery<ExpandableLabelContext, O> apply(final Label<O> label) {
                        return new BaseQuery<ExpandableLabelContext, O>(queryParams, httpConfig) {

                            public Iterable<? extends O> execute(final ExpandableLabelContext context)
                                    throws IOException, InformationSourceException {
                                    // The context and this query's own parameters are not used
                                    // here; the label gets the original query and HTTP settings
                                    // and does its own retrieval.
                                    return label.retrieve(query, httpConfig);
                            }
                        };
                    }
                });
            }
        };
    }

    protected abstract Iterable<? extends Label<O>> getExpandedLabels(QueryParams<O> queryParams,
                                                                      HttpClientConfiguration httpConfig);

    /**
     * Returns an empty Option when the lookup has no provider for the type.
     */
    protected Option<LabelProvider<O>> provideReleaseLabel(String type) {
        return labelProviderLookup.forSource(type);
    }

    public Iterable<Label<O>> releaseLabelsForSourceUri(
            final URI uri, final double scoreOverride) {
        // A null uri gives an empty list. Otherwise the Option from provideReleaseLabel is
        // iterated, and each provider found turns the uri into a label with scoreOverride. Because
        // Iterables.transform is lazy, forIdentifier runs again on every iteration of the result.
        return uri == null ? ImmutableList.<Label<O>>of() : Iterables.
                transform(provideReleaseLabel(uri.getScheme()), new Function<LabelProvider<O>, Label<O>>() {
                    @Override
                    public Label<O> apply(LabelProvider<O> labelProvider) {
                        return labelProvider.forIdentifier(uri, scoreOverride);
                    }
                });
    }

}
