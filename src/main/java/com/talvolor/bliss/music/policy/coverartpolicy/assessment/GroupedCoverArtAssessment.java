/*
 * Base class for a compliance report part that bundles several cover art assessments of one kind
 * with the responses gathered for them. The part is non-compliant as soon as any child is. Its
 * name, detail and summary are built by collecting child strings into a set, which drops
 * duplicates, and joining them with commas. When the part is compliant the summary covers all
 * children; otherwise it covers only the non-compliant ones. Subclasses reuse the protected
 * helpers and can carry their state through the serialisation proxy.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.Responses;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.google.collections.StringFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * T bounds the kind of child assessment; the collection and list passed in are stored as given and
 * read again on every call.
 */
abstract class GroupedCoverArtAssessment<T extends CoverArtAssessment> implements ComplianceAssessmentPart {

    private final Collection<? extends T> groupedAssessments;
    private final List<? extends Response> responses;

    public GroupedCoverArtAssessment(Collection<? extends T> groupedAssessments, List<? extends Response> responses) {
        this.groupedAssessments = groupedAssessments;
        this.responses = responses;
    }

    public MusicPolicyName getSource() {
        return CoverArtPolicy.NAME;
    }

    /**
     * A Serializable holder for the same two values, for subclasses to use; Java serialization
     * succeeds only if the held collection and responses are serializable too.
     */
    protected static class GroupedAssessmentSerialisationProxy<T extends CoverArtAssessment> implements Serializable {
        protected final Collection<? extends T> groupedAssessments;
        protected final List<? extends Response> responses;

        protected GroupedAssessmentSerialisationProxy(Collection<? extends T> groupedAssessments, List<? extends Response> responses) {
            this.groupedAssessments = groupedAssessments;
            this.responses = responses;
        }

    }

    /**
     * Looks up the identification by the concrete subclass's simple name, so renaming a subclass
     * changes the key that is looked up.
     */
    public ComplianceAssessmentIdentification getId() {
        return ComplianceAssessmentIdentification.valueOf(getClass().getSimpleName());
    }

    /**
     * Compliant only when no child reports non-compliance, so an empty group counts as compliant.
     */
    public ComplianceState getState() {
        for (CoverArtAssessment assessment : groupedAssessments)
            if (!assessment.isCompliant())
                return ComplianceState.NONCOMPLIANT;

        return ComplianceState.COMPLIANT;
    }

    public ComplianceProgress getProgress() {
        return ComplianceProgress.COMPLETED;
    }

    protected List<? extends Response> getOriginalResponses() {
        return responses;
    }

    /**
     * Groups the stored responses by descriptor and converts them into holders through Responses.
     */
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
        return Responses.groupResponsesByDescriptorAndConvertToHolders(responses);
    }

    public String getName() {
        // Child names pass through a HashSet, so duplicates collapse and the order of the joined
        // names is not fixed; null names are skipped.
        return Joiner.on(",").skipNulls().join(Sets.newHashSet(Collections2.transform(getGroupedAssessments(), CHILD_NAME)));
    }

    protected Collection<? extends T> getGroupedAssessments() {
        return groupedAssessments;
    }

    public String getDetail() {
        Collection<String> descriptions = Collections2.transform(getGroupedAssessments(),
                new Function<CoverArtAssessment, String>() {
                    public String apply(CoverArtAssessment assessment) {
                        return assessment.getDescription();
                    }
                });
        return joinMakeTailItemsStartLowerCase(Joiner.on(", ").skipNulls(), Sets.newHashSet(descriptions));
    }

    /**
     * With more than one item, nulls are removed, the first item is kept as is, and each later one
     * goes through START_LOWER_CASE. The size check counts a null, but callers here pass sets,
     * which hold at most one null, so get(0) has an item; for example {null, "Too big"} yields
     * "Too big". With zero or one item the joiner runs alone, giving an empty string for none.
     */
    protected static String joinMakeTailItemsStartLowerCase(Joiner joiner, Iterable<String> uniqueDescriptions) {
        if (Iterables.size(uniqueDescriptions) > 1) {
            ImmutableList<String> listOfUniqueDescriptions = ImmutableList.copyOf(Iterables.filter(uniqueDescriptions, Predicates.notNull()));
            return joiner.join(Iterables.concat(ImmutableList.of(listOfUniqueDescriptions.get(0)),
                    Lists.transform(listOfUniqueDescriptions.subList(1, listOfUniqueDescriptions.size()), StringFunctions.START_LOWER_CASE)));
        } else {
            return joiner.join(uniqueDescriptions);
        }
    }

    public String getUncompliantDetail() {
        Collection<String> descriptions = Collections2.transform(getUncompliantChildren(),
                new Function<CoverArtAssessment, String>() {
                    public String apply(CoverArtAssessment assessment) {
                        return assessment.getDescription();
                    }
                });
        return joinMakeTailItemsStartLowerCase(Joiner.on(", ").skipNulls(), Sets.newHashSet(descriptions));
    }

    protected Collection<? extends T> getUncompliantChildren() {
        // A live filtered view: isCompliant is checked again on each iteration, so no snapshot is
        // kept.
        Collection<? extends T> uncompliantChildren = Collections2.filter(getGroupedAssessments(), new Predicate<CoverArtAssessment>() {
            public boolean apply(CoverArtAssessment assessment) {
                return !assessment.isCompliant();
            }
        });

        return uncompliantChildren;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getState() + "(" + getProgress() + ") " + getDetail();
    }

    protected Iterable<String> uniqueDetails() {
        // Each of these four helpers collects child descriptions or summaries into a HashSet,
        // dropping duplicates, for subclasses to render.
        return Sets.newHashSet(describe(getGroupedAssessments(), CHILD_DESCRIPTION));
    }

    protected Iterable<String> uniqueDetailsForUncompliantChildren() {
        return Sets.newHashSet(describe(getUncompliantChildren(), CHILD_DESCRIPTION));
    }

    protected Iterable<String> uniqueSummaries() {
        return Sets.newHashSet(describe(getGroupedAssessments(), CHILD_SUMMARY));
    }

    protected Iterable<String> uniqueSummariesForUncompliantChildren() {
        return Sets.newHashSet(describe(getUncompliantChildren(), CHILD_SUMMARY));
    }

    private static final Function<CoverArtAssessment, String> CHILD_DESCRIPTION = new Function<CoverArtAssessment, String>() {
        public String apply(CoverArtAssessment assessment) {
            return assessment.getDescription();
        }
    };

    private static final Function<CoverArtAssessment, String> CHILD_NAME = new Function<CoverArtAssessment, String>() {
        public String apply(CoverArtAssessment assessment) {
            return assessment.getName();
        }
    };

    private static final Function<CoverArtAssessment, String> CHILD_SUMMARY = new Function<CoverArtAssessment, String>() {
        public String apply(CoverArtAssessment assessment) {
            return assessment.getSummary();
        }
    };

    /**
     * Lazy transform; the describer runs only when the result is iterated.
     */
    protected Iterable<String> describe(Iterable<? extends CoverArtAssessment> children, Function<CoverArtAssessment, String> describer) {
        return Iterables.transform(children, describer);
    }

    public String getSummary() {
        // Example: with child A compliant and child B non-compliant, the state is NONCOMPLIANT and
        // only B's summary is joined.
        return joinMakeTailItemsStartLowerCase(
                Joiner.on(", ").skipNulls(),
                getState() == ComplianceState.COMPLIANT ? uniqueSummaries() : uniqueSummariesForUncompliantChildren());
    }

    public Optional<URL> getThumbnail() {
        return Optional.absent();
    }
}
