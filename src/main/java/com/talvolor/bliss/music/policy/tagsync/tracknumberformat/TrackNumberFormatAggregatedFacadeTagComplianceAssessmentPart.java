/*
 * Groups track-number format parts into one facade part for the TRACK_NUMBER tag, with a fixed
 * identification and the name "Track number". Its response holder aggregates the children's
 * holders under one title. Serialisation replaces it with a proxy holding the grouped parts, and
 * readResolve builds a new facade from them.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.tagsync.AggregatedFacadeTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.List;

public class TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart extends AggregatedFacadeTagComplianceAssessmentPart {

	/**
	 * The identification is keyed by the simple class name, so renaming the class changes it.
	 */
	public static final ComplianceAssessmentIdentification CAP_ID =
			ComplianceAssessmentIdentification.valueOf(TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart.class.getSimpleName()).withSummary("Incorrect track# padding");
	
	public TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart(
			Collection<? extends TagComplianceAssessmentPart> assessmentParts) {
		super(assessmentParts, CommonTags.TRACK_NUMBER);
	}
	
	private Object writeReplace() throws ObjectStreamException {
        // Only the grouped parts are written; the tag is not stored because the constructor always
        // supplies TRACK_NUMBER.
        return new TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(getGroupedAssessmentParts());
    }
	
	protected static class TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPartSerialisationProxy extends GroupedAssessmentPart.GroupedAssessmentSerialisationProxy<TagComplianceAssessmentPart> {
		public TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPartSerialisationProxy(Collection<? extends TagComplianceAssessmentPart> parts) {
			super(parts);
		}
		private Object readResolve() throws ObjectStreamException {
            return new TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart(this.groupedAssessments);
        }
	}
	
	/**
	 * Wraps the given holders in a single aggregated holder with a fixed title.
	 */
	protected ResponseHolder createResponseHolder(
			final List<ResponseHolder> responses) {
		return ResponseHolders.aggregated("Fix track number formats", responses);
	}

	@Override
	public String getName() {
		return "Track number";
	}

	public ComplianceAssessmentIdentification getId() {
		return CAP_ID;
	}

}
