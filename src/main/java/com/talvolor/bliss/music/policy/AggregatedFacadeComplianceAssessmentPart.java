/*
 * Assessment part that regroups the response holders of its grouped parts by descriptor, giving
 * one aggregated holder per distinct descriptor. It reports the uncompliant detail when its state
 * is noncompliant.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class AggregatedFacadeComplianceAssessmentPart<T extends ComplianceAssessmentPart> extends GroupedAssessmentPart<T> {

    public AggregatedFacadeComplianceAssessmentPart(Collection<? extends T> assessmentParts) {
        super(assessmentParts);
    }

    @Override
    public String getDetail() {
        return getState().equals(ComplianceState.NONCOMPLIANT) ? super.getUncompliantDetail() : super.getDetail();
    }

    @Override
    public List<ResponseHolder> getResponses(ResponseBroker broker) {
        final List<ResponseHolder> underlyingResponses = ImmutableList.copyOf(super.getResponses(broker));
        // Multimaps.index keeps keys in first-seen order and values in input order. For example,
        // holders with descriptors A, B, A give group A with the first and third holders and group
        // B with the second.
        final ImmutableListMultimap<String, ResponseHolder> responseByType = Multimaps.index(underlyingResponses, ResponseHolderFunctions.DESCRIPTOR);

        return ImmutableList.copyOf(Iterables.transform(responseByType.asMap().entrySet(), new Function<Map.Entry<String, Collection<ResponseHolder>>, ResponseHolder>() {
            public ResponseHolder apply(Map.Entry<String, Collection<ResponseHolder>> input) {

                // The cast holds because a ListMultimap's asMap values are Lists.
                final List<ResponseHolder> responses = (List<ResponseHolder>) input.getValue();

                return AggregatedFacadeComplianceAssessmentPart.this.createResponseHolder(responses);

            }
        }));
    }

    /**
     * Hook for subclasses to choose how each descriptor group is combined.
     */
    protected ResponseHolder createResponseHolder(List<ResponseHolder> responses) {
        return ResponseHolders.aggregated(responses);
    }
}
