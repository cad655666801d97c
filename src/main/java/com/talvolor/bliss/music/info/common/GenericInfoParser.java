/*
 * Turns one input into an info object by building a base record from the input's data URL and
 * score, then filling in properties one at a time. Subclasses supply the URL, the base record and
 * a map from property key to post processor. parse asks for that map once, then for each requested
 * property runs its processor on the input. It keeps the value only if one is present and the
 * property's filter accepts it. preCustomiseInfo runs before any properties are set and
 * postCustomiseInfo after; both pass the record through unchanged unless overridden.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.util.Option;
import com.google.common.base.Throwables;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class GenericInfoParser<I, O extends com.talvolor.bliss.music.info.Info> {
    private final static Logger LOG = Logger.getLogger(GenericInfoParser.class);

    public O parse(final I input, final double score, final Property<?>[] props, final HttpClientConfiguration httpConfig) {
        ImmutableInfo<O> info = createInfo(input, score);
        // A null base record from createInfo or preCustomiseInfo makes parse return null without
        // building the processor map.
        if (null == info) {
            return null;
        }
        final Map<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> propxpaths2 = createPropXPaths(score, httpConfig, props);

        // Properties are applied in array order, and each step replaces info with an updated copy,
        // so a later property with the same key overrides an earlier one.
        for (final Property<?> property : props) {
            final PostProcessor postProcessor = propxpaths2.get(property.getPropertyKey());
            if (null == postProcessor) {
                // A skipped property leaves info unchanged.
                LOG.info("No post processor for " + property.getPropertyKey() + ", will ignore");
                continue;
            }

            info = filterAndUpdate(info, property, postProcessor.execute(input, property, score));
        }

        return postCustomiseInfo(info).getInfo();
    }

    protected ImmutableInfo<O> preCustomiseInfo(ImmutableInfo<O> info, final I input) {
        return info;
    }

    protected ImmutableInfo<O> postCustomiseInfo(ImmutableInfo<O> info) {
        return info;
    }

    protected ImmutableInfo<O> createInfo(final I input, final double scoreOfInputForInfo) {
        try {
            final URL url = getUrl(input);
            ImmutableInfo<O> immutableInfo = createInfo(url, scoreOfInputForInfo);
            // preCustomiseInfo sees the raw input, which postCustomiseInfo does not.
            return preCustomiseInfo(immutableInfo, input);
        } catch (final MalformedURLException e) {
            final String msg = "Failed to create data URL for " + input;
            LOG.error(msg, e);
            // A bad URL is logged and rethrown as an unchecked exception, so that case ends parse
            // with an exception rather than a null.
            throw Throwables.propagate(e);
        }

    }

    protected abstract ImmutableInfo<O> createInfo(final URL url, double scoreOfInputForInfo);

    protected abstract Map<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> createPropXPaths(
            double score,
            HttpClientConfiguration httpConfig,
            Property<?>[] props
                                                                                      );

    protected abstract URL getUrl(I input)
            throws MalformedURLException;

    private static <T, Info> ImmutableInfo<Info> filterAndUpdate(
            final ImmutableInfo<Info> info,
            final Property<T> property,
            final Option<T> toFilterAndUpdate
                                                                 ) {
        // Both the processor result and the filtered value must be present; otherwise the record
        // is returned as is, keeping any earlier value for the key.
        if (toFilterAndUpdate.populated()) {
            final T results = toFilterAndUpdate.get();
            final Option<T> filter = property.filter(results);
            if (filter.populated()) {
                return info.updateProperty(property.getPropertyKey(), filter.get());
            }
        }
        return info;
    }

}
