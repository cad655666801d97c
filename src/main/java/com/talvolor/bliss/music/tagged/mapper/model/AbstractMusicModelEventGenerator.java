/*
 * Shared base for music-model event generators. A subclass names its tag through getTag;
 * currentValues and oldValues each build a new TaggedElementBuilderLookup on the given model, turn
 * every tag value into an element through the builder's currentValue or oldValue for that tag, and
 * return the results as an array. Nothing is kept between calls.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.TaggedElementBuilderLookup;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

abstract class AbstractMusicModelEventGenerator <T extends Tagged> implements TaggedModelEventGenerator<T> {

    private static final Logger LOG = Logger.getLogger(AbstractMusicModelEventGenerator.class);

    @Override
    public T[] currentValues(final TaggedModel model, final StorageNodeUpdate storageNodeUpdate, TagStoreValue... value) {
        final TaggedElementBuilderLookup<T> builder = createTaggedElementBuilderLookup(model);
        class CurrentValues implements Function<TagStoreValue, T> {
            @Override
            public T apply(TagStoreValue from) {
                // The tag comes from the subclass, so one builder class serves every element kind.
                return builder.currentValue(getTag(), storageNodeUpdate, from);
            }
        };

        return buildTagged(new CurrentValues(), value);
    }

    private TaggedElementBuilderLookup<T> createTaggedElementBuilderLookup(final TaggedModel model) {
        TaggedElementBuilderLookup<T> builder = new TaggedElementBuilderLookup<T>(model);
        return builder;
    }

    private T[] buildTagged(Function<TagStoreValue, T> function, TagStoreValue... value) {
        // Collections2.transform returns a lazy view; copying it runs the function once per value,
        // and ImmutableList rejects null, so the builder must not return null.
        Collection<T> tagged = ImmutableList.copyOf(Collections2.transform(Lists.<TagStoreValue>newArrayList(value), function));
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Built ").append(tagged).append(" for ").append(Arrays.toString(value)).toString());
        }
        // The array's element type is the runtime class of the first result, so value must be
        // non-empty and every result must be an instance of that class.
        return (T[]) tagged.toArray((T[]) Array.newInstance(tagged.iterator().next().getClass(), 0));
    }

    @Override
    public T[] oldValues(final TaggedModel model, final StorageNodeUpdate storageNodeUpdate, TagStoreValue... value) {
        final TaggedElementBuilderLookup<T> builder = createTaggedElementBuilderLookup(model);
        class OldValues implements Function<TagStoreValue, T> {
            @Override
            public T apply(TagStoreValue from) {
                // Same path as currentValues, but the builder's old value for the update is used.
                return builder.oldValue(getTag(), storageNodeUpdate, from);
            };
        };
        return buildTagged(new OldValues(), value);
    }

    /**
     * Runs the closure once on each listener in the set; an empty set does nothing.
     */
    protected static void forAllModelListenersDo(Set<TaggedListener> musicModelListeners, Closure closure) {
        CollectionUtils.forAllDo(musicModelListeners, closure);
    }

    protected abstract Tag getTag();
}
