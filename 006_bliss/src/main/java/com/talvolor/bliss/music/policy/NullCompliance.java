/*
 * Stands in for a Compliance assessment that has nothing to report: no parts, errors or responses,
 * not started, in an unknown state, with an empty title and detail. Callers share the single
 * INSTANCE. Listeners are dropped, since none of its values ever change. Each getter returns a
 * fixed empty value, so repeated calls agree.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentifications;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceError;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdateListener;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * Compliance with no parts, errors or responses, in an unknown state.
 * 
 *
 */
public class NullCompliance implements Compliance {

	public static final Compliance INSTANCE = new NullCompliance();
	
	/**
	 * Read once when the class loads, so every instance and every call reports that same moment
	 * rather than the time of the query.
	 */
	private static final long classCreationTimeForTimestamp = System.currentTimeMillis();
	
	/*
	 * Go via instance
	 */
	protected NullCompliance() {}
	
	@Override
	public void addListener(ComplianceUpdateListener listener) {
		// Do nothing
	}

	@Override
	public String getDetail() {
		return "";
	}

	@Override
	public Collection<? extends ComplianceAssessmentPart> getParts() {
		return Collections.emptyList();
	}

	@Override
	public ComplianceProgress getProgress() {
		return ComplianceProgress.NOT_STARTED;
	}

	@Override
	public ComplianceState getState() {
		return ComplianceState.UNKNOWN;
	}

	@Override
	public URI getThumbnail() {
		// An opaque URI with the scheme null, which gives a non-null value that parses without
		// throwing.
		return URI.create("null:null");
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public Date getTimestamp() {
		// Same fixed timestamp for every call
		return new Date(classCreationTimeForTimestamp);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<ComplianceError> getErrors() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public Iterable<ResponseHolder> getResponses(ResponseBroker responseBroker) {
		return Collections.emptyList();
	}

	@Override
	public ComplianceAssessmentIdentification getId() {
		return ComplianceAssessmentIdentifications.NULL;
	}
	
}
