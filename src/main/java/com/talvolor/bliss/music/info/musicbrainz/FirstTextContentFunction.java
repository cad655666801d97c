package com.talvolor.bliss.music.info.musicbrainz;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

/**
 * Applies a function to the text content of the first node in the results list.
 *
 * @param <T> the function output
 */
abstract class FirstTextContentFunction<T> implements Function<PossibleNodeListResults<T>, T> {
    /**
     * Only the first node's text is used. The results must hold at least one node, because on an
     * empty list item(0) is null and the call throws.
     */
    @Override public T apply(PossibleNodeListResults<T> input) {
        return this.apply(input.results.item(0).getTextContent(), input.postProcessorSelector, input.score);
    }

    protected abstract T apply(final String textContent, final Predicate<T> postProcessorSelector, final double score);
}
