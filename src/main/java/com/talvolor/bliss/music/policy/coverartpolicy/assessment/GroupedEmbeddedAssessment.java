/*
 * Groups embedded-art assessments into a single entry named "Embedded", keeping the responses it
 * was given. Serialisation goes through a proxy that holds the grouped assessments and the
 * original responses, and rebuilds the object on read. When the group is not compliant, the detail
 * keeps only the cause part of the underlying description.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class GroupedEmbeddedAssessment extends GroupedCoverArtAssessment<EmbeddedCoverArtAssessment> implements Serializable {

	public GroupedEmbeddedAssessment(Collection<? extends EmbeddedCoverArtAssessment> compliantEmbedded, List<? extends Response> responses) {
        super(compliantEmbedded, responses);
    }

	/**
	 * Java serialisation writes the proxy in place of this object, and the proxy's readResolve
	 * swaps a new instance back in on read.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new GroupedEmbeddedAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
	}

	private static final class GroupedEmbeddedAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<EmbeddedCoverArtAssessment> {
		public GroupedEmbeddedAssessmentSerialisationProxy(Collection<? extends EmbeddedCoverArtAssessment> collection, List<? extends Response> list) {
			super(collection, list);
		}

		private Object readResolve() throws ObjectStreamException {
			return new GroupedEmbeddedAssessment(groupedAssessments, responses);
		}
	}

    @Override
    public String getName() {
        return "Embedded";
    }

    @Override
    public String getDetail() {
        // Example: an uncompliant detail of "Scan failed because Art Missing" becomes "Embedded:
        // art Missing", because uncapitalize lowers only the first character.
        return getState() == ComplianceState.COMPLIANT ? "Embedded" : "Embedded: " + StringUtils.uncapitalize(stripUnderlyingCause(getUncompliantDetail()));
    }

	// Keeps only the text after "because", if present
	private String stripUnderlyingCause(String superResultDescription) {
		// The greedy ".*" means the last "because " wins, so "a because b because c" gives "c".
		// matches() needs the whole string to fit, so text without "because " is returned
		// unchanged.
		Pattern pattern = Pattern.compile(".*because (.*)");
		Matcher matcher = pattern.matcher(superResultDescription);
		return matcher.matches() && matcher.groupCount() == 1 ? matcher.group(1) : superResultDescription;
	}
}
