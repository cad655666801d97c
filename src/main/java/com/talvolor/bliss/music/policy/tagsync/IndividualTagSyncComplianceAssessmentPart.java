/*
 * An abstract leaf part for one tag on a non-empty set of storage nodes, carrying suggested tag
 * values with probabilities. Each suggestion becomes one response over the affected nodes. A
 * present value gives a set-tag response, with a title from the optional override. An absent value
 * gives a remove-tag response. A suggestion with probability exactly 1 has its response wrapped as
 * automatable. The nested proxy copies the suggestions and the title override for subclasses'
 * serialisation.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.coverartpolicy.response.AutomatableWrappedResponse;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.RemoveTagResponse;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.base.Optionals;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public abstract class IndividualTagSyncComplianceAssessmentPart extends DefaultIndividualTagComplianceAssessmentPart {

    /**
     * An absent value means the tag should be removed rather than set.
     */
    public static class Suggestion implements Serializable {
        public final double probability;
        public final Optional<String> value;

        public Suggestion(final double probability, final Optional<String> value) {
            this.probability = probability;
            this.value = value;
        }

        /**
         * Lets a set of candidate values be mapped to suggestions that all share one probability.
         */
        public static Function<Optional<String>, Suggestion> withProbability(final double probability) {
            return new Function<Optional<String>, Suggestion>() {
                public Suggestion apply(final Optional<String> input) {
                    return new Suggestion(probability, input);
                }
            };
        }
    }

    private final Iterable<Suggestion> suggestions;
    /**
     * When present, it is applied to the suggested value to give the set-tag response's title.
     */
    protected final Optional<Function<String, String>> responseTitleOverride;

    public IndividualTagSyncComplianceAssessmentPart(final Tag tag, final String name, final ComplianceState state, final String detail, final ComplianceAssessmentIdentification capId, final Iterable<Suggestion> suggestions, final Iterable<? extends StorageNode> sns, final Optional<Function<String, String>> responseTitleOverride) {
        super(tag, name, state, detail, capId, Optional.fromNullable(sns));
        // An empty node list is rejected, because every response needs nodes to act on.
        if (Iterables.isEmpty(sns)) {
            throw new IllegalArgumentException("sns cannot be empty");
        }
        // The suggestions are copied, so later changes to the caller's iterable do not change the
        // responses.
        this.suggestions = ImmutableList.copyOf(suggestions);
        this.responseTitleOverride = responseTitleOverride;
    }

    public static class IndividualTagSyncComplianceAssessmentPartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {
        protected final Iterable<Suggestion> suggestions;
        protected final Optional<Function<String, String>> responseTitleOverride;

        /**
         * Holds the same suggestions and override objects as the part, not copies.
         */
        public IndividualTagSyncComplianceAssessmentPartSerialisationProxy(final IndividualTagSyncComplianceAssessmentPart part) {
            super(part);
            this.suggestions = part.suggestions;
            this.responseTitleOverride = part.responseTitleOverride;
        }

    }

    @Override
    public List<ResponseHolder> getResponses(final ResponseBroker broker) {
        // createResponse is a lazy view, and copying it builds each response once. Lists.transform
        // then wraps each one as a holder whenever it is read.
        return Lists.transform(ImmutableList.copyOf(createResponse()), ResponseHolders.OF_RESPONSE);
    }

    @SuppressWarnings("unchecked")
    protected Iterable<Response> createResponse() {
        return Iterables.transform(suggestions, new Function<Suggestion, Response>() {
            public Response apply(final Suggestion suggestion) {

                // The nodes are read again for each suggestion, so every response gets its own
                // copied node list.
                final Iterable<? extends StorageNode> flatten = Optionals.flatten(getAffectedStorageNodes());
                Response resp = null;
                if (suggestion.value.isPresent()) {
                    final String suggValue = suggestion.value.get();
                    // The response id is the part name and the tag constant name joined by "-",
                    // e.g. "Artist-TITLE".
                    resp = new SetTagResponse(Option.some(getName() + "-" + tag.name()), ImmutableList.copyOf(flatten), tag, suggValue, responseTitleOverride.transform(new Function<Function<String, String>, String>() {
                        public String apply(final Function<String, String> input) {
                            return input.apply(suggValue);
                        }
                    }));
                } else {
                    resp = new RemoveTagResponse(Option.some(getName() + "-" + tag.name()), ImmutableList.copyOf(flatten), tag);
                }

                // a certain suggestion may be applied automatically
                return suggestion.probability == 1d ? new AutomatableWrappedResponse(resp) : resp;
            }
        });
    }

    /**
     * Returns the copied list made in the constructor.
     */
    public Iterable<Suggestion> getExpected() {
        return suggestions;
    }

}
