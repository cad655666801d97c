/*
 * Groups no-file-but-compliant assessments with their responses under the fixed name "No image
 * file". Grouping and response storage are left to the generic superclass. Serialization writes a
 * proxy built from the grouped assessments and the original responses, and the proxy's readResolve
 * rebuilds the group from those two values.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class NoSuitableFileAssessment extends GroupedCoverArtAssessment<NoFileButCompliantCoverArtAssessment>
		implements Serializable{

	public static final String NAME = "No image file";

	public NoSuitableFileAssessment(
			Collection<? extends NoFileButCompliantCoverArtAssessment> groupedAssessments,
			List<? extends Response> responses) {
		super(groupedAssessments, responses);
	}

	private Object writeReplace() throws ObjectStreamException {
		// getOriginalResponses supplies the responses as given at construction, which the proxy
		// needs to rebuild the same group.
		return new NoSuitableFileAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
	}

	private static final class NoSuitableFileAssessmentSerialisationProxy extends
			GroupedAssessmentSerialisationProxy<NoFileButCompliantCoverArtAssessment> {

		public NoSuitableFileAssessmentSerialisationProxy(
				Collection<? extends NoFileButCompliantCoverArtAssessment> groupedAssessments,
				List<? extends Response> responses) {
			super(groupedAssessments, responses);
		}

		private Object readResolve() throws ObjectStreamException {
			// Reads the fields inherited from the generic grouped proxy and passes them to the
			// constructor.
			return new NoSuitableFileAssessment(groupedAssessments, responses);
		}

	}

	@Override
	public String getName() {
		return NAME;
	}

}
