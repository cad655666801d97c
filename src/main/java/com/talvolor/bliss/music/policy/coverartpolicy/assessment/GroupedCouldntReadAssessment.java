/*
 * Groups assessments of cover art that could not be read into one part with a fixed name. It
 * serialises through a proxy: writeReplace hands over the children and the original responses, and
 * readResolve rebuilds an equal part from them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;
import com.google.common.base.Joiner;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("serial")
class GroupedCouldntReadAssessment extends GroupedCoverArtAssessment<CouldntReadCoverArtAssessment> implements Serializable {

	public GroupedCouldntReadAssessment(
			Collection<? extends CouldntReadCoverArtAssessment> dataSizeAssessments,
			List<? extends Response> responses) {
		super(dataSizeAssessments, responses);
	}
	
	private Object writeReplace() throws ObjectStreamException {
		return new GroupedCouldntReadAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
	}
	
	private static final class GroupedCouldntReadAssessmentSerialisationProxy extends
			GroupedAssessmentSerialisationProxy<CouldntReadCoverArtAssessment> {
		
		public GroupedCouldntReadAssessmentSerialisationProxy(
				Collection<? extends CouldntReadCoverArtAssessment> groupedAssessments,
			List<? extends Response> responses) {
			super(groupedAssessments, responses);
		}
		
		private Object readResolve() throws ObjectStreamException {
			return new GroupedCouldntReadAssessment(groupedAssessments, responses);
		}
	};

	@Override
	public String getName() {
		return "CouldntRead";
	}
	
	@Override
	public String getDetail() {
		// Unlike the base detail, this joins with a bare comma and leaves capitalisation alone. A
		// compliant group lists every child's description; otherwise only the non-compliant ones
		// are listed.
		return Joiner.on(",")
                .skipNulls().join(getState() == ComplianceState.COMPLIANT? uniqueDetails():uniqueDetailsForUncompliantChildren());
	}
}
