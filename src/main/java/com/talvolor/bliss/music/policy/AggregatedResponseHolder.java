/*
 * Response holder that merges several holders. Descriptors become one comma-joined string of
 * distinct values, responses are flattened into one list, and per-response work is handed to each
 * child holder.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.util.ParameterisedRunnable;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.List;

class AggregatedResponseHolder implements ResponseHolder, Serializable {

    private final Iterable<ResponseHolder> responseHolders;

    public AggregatedResponseHolder(Iterable<ResponseHolder> responses) {
        this.responseHolders = responses;
    }

    /**
     * Duplicates collapse in first-seen order, e.g. A, B, A gives "A,B".
     */
    public String getDescriptor() {
         return Joiner.on(",")
                .join(ImmutableSet.copyOf(
                        Iterables.transform(
                                responseHolders,
                           ResponseHolderFunctions.DESCRIPTOR)));
    }

    /**
     * Copied eagerly into an immutable list, so later changes in the children's holders do not
     * alter the returned list.
     */
    public Iterable<Response> getResponses() {
        final ImmutableList<Response> responses = ImmutableList.copyOf(Iterables.concat(Iterables.transform(responseHolders, ResponseHolderFunctions.RESPONSES)));

        return responses;
    }

    protected String getResponsesTitles(final List<? extends Response> responses) {
        return Joiner.on(",").join(ImmutableSet.copyOf(Iterables.transform(responses, new Function<Response, String>() {
            public String apply(Response input) {
                return input.getTitle();
            }
        })));
    }

    /**
     * Calls each child holder in turn with the same closure; any parallelism comes from the
     * children.
     */
    public void forEachResponseParallel(ParameterisedRunnable<Response> closure) {
        for (ResponseHolder holder: responseHolders) {
            holder.forEachResponseParallel(closure);
        }
    }
}
