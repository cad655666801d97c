/*
 * An abstract compliance part for one tag that carries value suggestions and turns each suggestion
 * into a corrective response. The constructor copies the suggestions and rejects an empty
 * storage-node collection. getResponses maps every suggestion through getResponseCreator: a
 * present value becomes a SetTagResponse and an absent value becomes a RemoveTagResponse, both
 * aimed at the part's affected storage nodes. All of those responses are bundled into a single
 * ResponseHolder. Suggestion and the part both have serialisation proxies, so their
 * java.util.Optional fields, which are not Serializable, are written as nullable values.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagCompliance;
import com.talvolor.bliss.music.policy.tagsync.model.RemoveTagResponse;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.talvolor.util.Optionals;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Optional;
import java.util.function.Function;

public abstract class IndividualTagSyncComplianceAssessmentPart extends DefaultIndividualTagCompliance {

    /**
     * A candidate value with its probability; in getResponseCreator an empty value leads to
     * removing the tag rather than setting it.
     */
    public static class Suggestion implements Serializable {

        public final double probability;
        public final Optional<String> value;

        public Suggestion(double probability, Optional<String> value) {
            this.probability = probability;
            this.value = value;
        }

        private static final class SuggestionSerialisationProxy implements Serializable {
            public final double probability;
            public final String value;

            public SuggestionSerialisationProxy(Suggestion sugg) {
                this.probability = sugg.probability;
                // An absent value is stored as null, and readResolve turns null back into
                // Optional.empty, so presence survives the round trip.
                this.value = sugg.value.orElse(null);
            }

            private Object readResolve() throws ObjectStreamException {
                return new Suggestion(probability, Optional.ofNullable(value));
            }

        }

        /**
         * Serialization writes the proxy in place of this object, because the Optional field
         * cannot be written directly.
         */
        private Object writeReplace() throws ObjectStreamException {
            return new SuggestionSerialisationProxy(this);
        }

        /**
         * Fixes the probability so that a stream can map optional values straight to suggestions,
         * as LazyLookup.suggestionsForExpected does.
         */
        public static Function<Optional<String>, Suggestion> withProbability(double probability) {
            return optValue -> new Suggestion(probability, optValue);
        }

        @Override
        public String toString() {
            return "Suggestion: " + value + " probability(" + probability + ")";
        }

    }

    /**
     * Holds an immutable copy made in the constructor, so later changes to the caller's iterable
     * do not alter the responses.
     */
    private final Iterable<Suggestion> suggestions;
    /**
     * When present, maps a suggested value to a custom title that is passed to each
     * SetTagResponse.
     */
    protected final Optional<Function<String, String>> responseTitleOverride;

    public IndividualTagSyncComplianceAssessmentPart(Tag tag, ComplianceState state, String detail,
            ComplianceAssessmentIdentification capId,
            Iterable<Suggestion> suggestions,
            Iterable<? extends StorageNode> sns,
            Optional<Function<String, String>> responseTitleOverride,
            PolicyDescriptor pdDescriptor) {
        super(tag, state, detail, capId, Optional.ofNullable(sns), pdDescriptor);
        // The storage-node check has to follow the super call, which Java requires to come first.
        if (Iterables.isEmpty(sns)) {
            throw new IllegalArgumentException("sns cannot be empty");
        }
        // ImmutableList.copyOf rejects null elements, so a null suggestion fails here.
        this.suggestions = ImmutableList.copyOf(suggestions);
        this.responseTitleOverride = responseTitleOverride;
    }

    /**
     * Carries the suggestions and unwraps the title override to a nullable Function, so the proxy
     * holds no Optional field.
     */
    protected static class IndividualTagSyncComplianceAssessmentPartSerialisationProxy extends DefaultIndividualTagCompliance.DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {

        protected final Iterable<Suggestion> suggestions;
        protected final Function<String, String> responseTitleOverride;

        public IndividualTagSyncComplianceAssessmentPartSerialisationProxy(IndividualTagSyncComplianceAssessmentPart part) {
            super(part);
            this.suggestions = part.suggestions;
            this.responseTitleOverride = part.responseTitleOverride.orElse(null);

        }

    }

    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
        // createResponse returns a lazy view, and toArray forces every suggestion through the
        // creator at this point.
        Response[] responses = Iterables.toArray(createResponse(), Response.class);
        // With no suggestions the result is an empty list rather than a list holding an empty
        // holder.
        if (responses.length == 0) {
            return ImmutableList.of();
        }
        // All responses share one holder; for example, three suggestions give a list with one
        // holder that contains three responses.
        return ImmutableList.of(ResponseHolders.of(responses));
    }

    protected Iterable<Response> createResponse() {

        // getResponseCreator() is called once here, but the creator itself runs each time the view
        // is iterated.
        Iterable<Response> transform = Iterables.transform(suggestions, getResponseCreator()::apply);
        return transform;
    }

    protected Function<Suggestion, Response> getResponseCreator() {
        // The intersection cast makes the lambda serializable. It captures this part, because it
        // reads tag, the override and the affected nodes.
        return (Function<Suggestion, Response> & Serializable) sugg -> {
            // Affected nodes are read on each call, and each response below gets its own
            // ImmutableList copy of them.
            Iterable<? extends StorageNode> flatten = Optionals.flatten(getAffectedStorageNodes());

            Response resp = null;

            if (sugg.value.isPresent()) {
                String suggValue = sugg.value.get();
                // The override is applied to this suggestion's value; for example, an override v
                // -> "Set to " + v with value "X" gives the title "Set to X". An absent override
                // stays absent.
                Optional<String> respTitleOverride = this.responseTitleOverride.map(new Function<Function<String, String>, String>() {
                    @Override
                    public String apply(Function<String, String> input) {
                        return input.apply(suggValue);
                    }
                });
                // SetTagResponse takes a Guava Optional, so the java.util result is converted
                // here.
                com.google.common.base.Optional<String> respTitleOverrideGuava= com.google.common.base.Optional.fromJavaUtil(respTitleOverride);
                resp
                        = new SetTagResponse(Option.some(createResponseDescriptor(getSource().getPolicyDescriptor(), this.tag)),
                                ImmutableList.copyOf(flatten),
                                this.tag,
                                suggValue,
                                sugg.probability,
                                respTitleOverrideGuava);
            } else {
                // An absent value asks for the tag to be removed from the same nodes.
                resp
                        = new RemoveTagResponse(Option.some(createResponseDescriptor(getSource().getPolicyDescriptor(), this.tag)),
                                ImmutableList.copyOf(flatten),
                                this.tag);
            }
            return resp;
        };
    }

    /**
     * Builds an id from the policy value and the tag name; for example, "sync" and ARTIST give
     * "sync-ARTIST". AlbumArtistEvaluator uses the same method, so both produce matching
     * descriptors.
     */
    public static String createResponseDescriptor(PolicyDescriptor pd, Tag tag) {
        return pd.getValue() + "-" + tag.name();
    }

    /**
     * Returns the immutable copy held in the field, not the iterable given to the constructor.
     */
    public Iterable<Suggestion> getExpected() {
        return this.suggestions;
    }

}
