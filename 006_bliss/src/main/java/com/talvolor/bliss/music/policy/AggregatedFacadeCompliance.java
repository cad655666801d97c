package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentSource;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AggregatedFacadeCompliance<T extends Compliance> extends GroupedAssessmentPart<T> implements Serializable {
    private final Function<List<ResponseHolder>, ResponseHolder> respHolderCreator;

    /**
     * The intersection cast with Serializable makes this lambda serialisable, so it can travel
     * inside the serialisation proxy as respHolderCreator.
     */
    public static final Function<List<ResponseHolder>, ResponseHolder> AGGREGATED =
            (Serializable & Function<List<ResponseHolder>, ResponseHolder>) (List<ResponseHolder> rhs) -> ResponseHolders.aggregated(rhs);

    public static final Function<List<ResponseHolder>, ResponseHolder> AGGREGATED_FACADE =
            (Serializable & Function<List<ResponseHolder>, ResponseHolder>) (List<ResponseHolder> rhs) -> ResponseHolders.aggregatedFacade(rhs);

    /**
     * Defaults to AGGREGATED, the same grouping that preserveResponseGranularity uses.
     */
    public AggregatedFacadeCompliance(ComplianceAssessmentSource source, Collection<? extends T> assessmentParts) {
        this(source, assessmentParts, AGGREGATED);
    }

    public AggregatedFacadeCompliance(ComplianceAssessmentSource source, Collection<? extends T> assessmentParts, Function<List<ResponseHolder>, ResponseHolder> respHolderCreator) {
        super(source, assessmentParts);
        this.respHolderCreator = respHolderCreator;
    }


    /**
     * A proxy is serialised in place of this object, and readResolve rebuilds it through the
     * normal constructor. Any respHolderCreator given must therefore be Serializable for writing
     * to succeed.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new AggregatedFacadeComplianceAssessmentPartSerialisationProxy<>(this);
    }

    protected static class AggregatedFacadeComplianceAssessmentPartSerialisationProxy<T extends Compliance> extends GroupedAssessmentSerialisationProxy<T> {
        protected final Function<List<ResponseHolder>, ResponseHolder> rhCreator;

        public AggregatedFacadeComplianceAssessmentPartSerialisationProxy(AggregatedFacadeCompliance<T> cap) {
            super(cap);
            this.rhCreator = cap.respHolderCreator;
        }

        private Object readResolve() throws ObjectStreamException {
            return new AggregatedFacadeCompliance<T>(source, groupedAssessments, rhCreator);
        }


    }

    /**
     * Each {@link ResponseHolder} from {@link #getResponses(ResponseBroker)} function will be created/aggregated with a list
     * of all the {@link ResponseHolder#getResponses} from all the Assessment parts who return a response holder with matching
     * {@link ResponseHolder#getDescriptor} from {@link Response#getDescriptor()}
     *
     * @param source          The source of this compliance aggregation
     * @param assessmentParts The individual compliance components which compose this compliance
     */
    public static <T extends Compliance> AggregatedFacadeCompliance<T> preserveResponseGranularity(ComplianceAssessmentSource source, Collection<T> assessmentParts) {
        return new AggregatedFacadeCompliance<>(source, assessmentParts, AGGREGATED);
    }

    /**
     * Each {@link ResponseHolder} from {@link #getResponses(ResponseBroker)} function will be created/aggregated with a list
     * of all the {@link ResponseHolder#getResponses} from all the Assessment parts who return a response holder
     *
     * @param source          The source of this compliance aggregation
     * @param assessmentParts The individual compliance components which compose this compliance
     */
    public static <T extends Compliance> AggregatedFacadeCompliance<T> aggregatedFacade(ComplianceAssessmentSource source, Collection<T> assessmentParts) {
        // Same as preserveResponseGranularity except that each descriptor group is built with
        // AGGREGATED_FACADE.
        return aggregatedFacade(source, assessmentParts, AGGREGATED_FACADE);
    }

    public static <T extends Compliance> AggregatedFacadeCompliance<T> aggregatedFacade(ComplianceAssessmentSource source, Collection<T> assessmentParts, Function<List<ResponseHolder>, ResponseHolder> respHolderCreator) {
        return new AggregatedFacadeCompliance<>(source, assessmentParts, respHolderCreator);
    }

    @Override
    public String getSummary() {
        // Non-compliant results use the uncompliant wording, and every other state uses the normal
        // summary.
        return getState().equals(ComplianceState.NONCOMPLIANT) ? super.getUncompliantSummary() : super.getSummary();
    }

    @Override
    public String getDetail() {
        return getState().equals(ComplianceState.NONCOMPLIANT) ? super.getUncompliantDetail() : super.getDetail();
    }

    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
        // Every holder is grouped by its descriptor, giving one output holder per distinct
        // descriptor in order of first appearance. For example, descriptors A, B, A give two
        // holders built from [A1, A2] and [B1]. Multimaps.index rejects a null descriptor with a
        // NullPointerException.
        List<ResponseHolder> underlyingResponses = ImmutableList.copyOf(super.getResponses(broker));
        ImmutableListMultimap<String, ResponseHolder> responseByType = Multimaps.index(underlyingResponses, ResponseHolderFunctions.DESCRIPTOR);
        List<ResponseHolder> rhs = responseByType.asMap().entrySet().stream().map(entry -> {
            // The cast holds because asMap of a list multimap always yields List values.
            List<ResponseHolder> responses = (List<ResponseHolder>) entry.getValue();
            return createResponseHolder(responses);
        }).collect(Collectors.toList());
        return rhs;
    }

    // Builds the single holder for one group of responses sharing a descriptor
    protected ResponseHolder createResponseHolder(List<ResponseHolder> responses) {
        return respHolderCreator.apply(responses);
    }

}
