/*
 * Wraps another tag source and post-processes its results through a chain of transformers per tag
 * key. Instances are immutable: sourcedFrom starts with no transformers, and each transform call
 * returns a new instance whose map gains or extends one chain, leaving the old one as it was. On
 * lookup every result for a key with a chain is run through it, each value it produces keeping the
 * original score; other keys pass through untouched.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PipelineTagSource implements TagSource {

    /**
     * The supplier is asked on every getExpected call, not once at construction.
     */
    private final Supplier<? extends TagSource> wrapped;

    /**
     * At most one transformer per key; later transforms for the same key are composed onto it.
     */
    private final Map<TagSourceKey<?>, TagResultTransformer<?>> pipeline;

    /**
     * Runs left, feeds each of its outputs separately to right with the same context, and joins
     * right's outputs in order; if left turns a into [b, c] and right repeats each value twice,
     * the result is [b, b, c, c].
     */
    public static class CompositeTransformer<T> implements TagResultTransformer<T> {
        private final TagResultTransformer<T> left;
        private final TagResultTransformer<T> right;

        public CompositeTransformer(TagResultTransformer<T> left, TagResultTransformer<T> right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public Collection<T> apply(FunctionExecutionContext<T> input) {
            ImmutableList.Builder<T> builder = ImmutableList.builder();
            Collection<T> leftResults = left.apply(input);
            for (T t : leftResults) {
                builder.addAll(right.apply(new FunctionExecutionContext<T>(t, input.context)));
            }
            return builder.build();
        }

        @Override
        public TagResultTransformer<T> andThen(TagResultTransformer<T> transformation) {
            return new CompositeTransformer<T>(this, transformation);
        }
    }

    /**
     * Adapts a plain function to the transformer interface so it can be chained.
     */
    public static class GenericTagResultTransformer<T> implements TagResultTransformer<T> {
        private final Function<FunctionExecutionContext<T>, ? extends Collection<T>> wrapped;

        public GenericTagResultTransformer(Function<FunctionExecutionContext<T>, ? extends Collection<T>> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Collection<T> apply(FunctionExecutionContext<T> input) {
            return wrapped.apply(input);
        }

        @Override
        public TagResultTransformer<T> andThen(TagResultTransformer<T> transformation) {
            return new CompositeTransformer<T>(this, transformation);
        }
    }

    /**
     * Applies a per-track function to every track of a list and returns one list of what it keeps,
     * in input order; a track mapped to an empty option is dropped, so one input list gives
     * exactly one output list.
     */
    public static class TrackTagResultTransformer implements TagResultTransformer<Iterable<TagSourceTrack>> {
        private final Function<FunctionExecutionContext<TagSourceTrack>, ? extends Option<TagSourceTrack>>
                wrapped;

        public TrackTagResultTransformer(
                Function<FunctionExecutionContext<TagSourceTrack>, ? extends Option<TagSourceTrack>> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Collection<Iterable<TagSourceTrack>> apply(FunctionExecutionContext<Iterable<TagSourceTrack>> input) {
            List<TagSourceTrack> initialValue = ImmutableList.copyOf(input.initialValue);
            List<TagSourceTrack> results = new ArrayList<TagSourceTrack>(initialValue.size());
            for (TagSourceTrack tagSourceTrack : initialValue) {
                results.addAll(wrapped.apply(new FunctionExecutionContext<TagSourceTrack>(tagSourceTrack,
                        input.context)).toGuava().asSet());
            }
            return ImmutableList.of(results);
        }

        @Override
        public TagResultTransformer<Iterable<TagSourceTrack>> andThen(
                TagResultTransformer<Iterable<TagSourceTrack>> transformation) {
            return new CompositeTransformer<Iterable<TagSourceTrack>>(this, transformation);
        }

    }

    /**
     * Maps a value and its album context to zero or more replacement values; andThen chains
     * another transformer after this one.
     */
    public interface TagResultTransformer<T> extends Function<FunctionExecutionContext<T>, Collection<T>> {
        TagResultTransformer<T> andThen(TagResultTransformer<T> transformation);
    }

    private PipelineTagSource(Supplier<? extends TagSource> wrapped,
            Map<TagSourceKey<?>, TagResultTransformer<?>> pipeline) {
        this.wrapped = wrapped;
        this.pipeline = pipeline;
    }

    /**
     * Starts a pipeline with no transformers, so results pass through unchanged until transform is
     * called.
     */
    public static PipelineTagSource sourcedFrom(Supplier<? extends TagSource> ts) {
        return new PipelineTagSource(ts, ImmutableMap.<TagSourceKey<?>, TagResultTransformer<?>> of());
    }

    @Override
    public <T> Iterable<TagResult<T>> getExpected(final Album album, TagSourceKey<T> key) {
        // The wrapped source is queried before the pipeline is checked, even for keys with no
        // transformer.
        Iterable<TagResult<T>> wrappedResults = wrapped.get().getExpected(album, key);
        @SuppressWarnings("unchecked")
        final TagResultTransformer<T> function = (TagResultTransformer<T>) pipeline.get(key);
        if (function == null) {
            return wrappedResults;
        }
        // Expands each wrapped result lazily into the transformer's values; an empty collection
        // removes that result, and transformers run only as the result is iterated.
        return Iterables.concat(Iterables.transform(wrappedResults, new Function<TagResult<T>, Iterable<TagResult<T>>>() {
            @Override
            public Iterable<TagResult<T>> apply(TagResult<T> result) {
                Collection<T> values = function.apply(new FunctionExecutionContext<T>(result.getValue(), album));
                // New results are plain maybe results with the original score, so a definite 1.0
                // input yields 1.0-scored results.
                return Iterables.transform(values, TagResults.<T> maybe(result.getScore()));
            }
        }));
    }

    /**
     * Works on a copy of the map so this instance stays unchanged; an existing chain for the key
     * is extended with andThen, so the new transformation runs after it, otherwise it becomes the
     * key's only entry.
     */
    public <T> PipelineTagSource transform(TagSourceKey<T> forStringTag, TagResultTransformer<T> transformation) {
        ImmutableMap.Builder<TagSourceKey<?>, TagResultTransformer<?>> builder = ImmutableMap.builder();
        HashMap<TagSourceKey<?>, TagResultTransformer<?>> workingMap = Maps.newHashMap(pipeline);
        // The key is removed from the working copy first because ImmutableMap.Builder rejects
        // duplicate keys at build time.
        Optional<TagResultTransformer<T>> existingTransformer = Optional.fromNullable((TagResultTransformer<T>) workingMap.remove(forStringTag));
        builder = builder.putAll(workingMap);
        if (existingTransformer.isPresent()) {
            TagResultTransformer<T> existing = existingTransformer.get();
            builder.put(forStringTag, existing.andThen(transformation));
        } else {
            builder.put(forStringTag, transformation);
        }
        Map<TagSourceKey<?>, TagResultTransformer<?>> newPipeline = builder.build();
        return new PipelineTagSource(this.wrapped, newPipeline);
    }

    /**
     * Wraps a plain string function so it can join a string tag's chain.
     */
    public PipelineTagSource transformFromStringFunction(TagSourceKey<String> stringTag,
                                                         Function<FunctionExecutionContext<String>, Collection<String>> function) {
        return transform(stringTag, new GenericTagResultTransformer<String>(function));
    }

}
