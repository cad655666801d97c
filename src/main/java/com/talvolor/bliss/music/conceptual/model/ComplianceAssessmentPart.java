package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.google.common.base.Optional;

import java.net.URL;

/**
 * One part of a compliance assessment, with its responses and an optional thumbnail.
 */
public interface ComplianceAssessmentPart extends ComplianceAssessment {
	String getName();

	/**
	 * Responses are obtained through the supplied broker.
	 */
	Iterable<ResponseHolder> getResponses(ResponseBroker broker);

	MusicPolicyName getSource();

	String getSummary();

	String getUncompliantDetail();

	/**
	 * Absent when the part has no thumbnail.
	 */
	Optional<URL> getThumbnail();
}
