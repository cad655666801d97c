/*
 * Describes a compliance result for one element: its title, thumbnail, timestamp and errors,
 * responses obtained through a ResponseBroker, and the assessment parts of type T it is built
 * from.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;

import java.net.URI;
import java.util.Collection;
import java.util.Date;

/**
 * Compliance is made up of parts.
 */
public interface Compliance<T extends ComplianceAssessmentPart> extends ComplianceAssessment {
	public String getTitle();
	/**
	 * @return - URI of the thumbnail
	 */
	public URI getThumbnail();
	public Iterable<ResponseHolder> getResponses(ResponseBroker broker);
	public Collection<T> getParts();
	public Date getTimestamp();
	public Collection<ComplianceError> getErrors();
}
