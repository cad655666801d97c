/*
 * Base for assessment parts that are always COMPLETED, hold a fixed name, state, result
 * description and optional thumbnail, and offer no responses. Subclasses supply the rest of
 * ComplianceAssessmentPart, and their simple class name serves as the part id. A nested
 * Serializable class with protected fields holds the same four values.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.google.common.base.Optional;

import java.io.Serializable;
import java.net.URL;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public abstract class DefaultComplianceAssessmentPart implements ComplianceAssessmentPart {

	private final ComplianceState complianceState;
	private final String name;
	private final String resultDescription;
	private final Optional<URL> thumbnail;

	public DefaultComplianceAssessmentPart(String name, ComplianceState compliant, String resultDescription) {
		// Without a thumbnail, Optional.absent() is stored rather than null.
		this(name, compliant, resultDescription, Optional.<URL>absent());
	}
	
	public DefaultComplianceAssessmentPart(String name, ComplianceState compliant, String resultDescription,Optional<URL> thumbnail) {
		this.name = name;
		this.complianceState = compliant;
		this.resultDescription = resultDescription;
		this.thumbnail = thumbnail;
	}

	public static class DefaultComplianceAssessmentPartSerialisationProxy implements Serializable {
		protected final ComplianceState complianceState;
		protected final String name;
		protected final String resultDescription;
		protected final Optional<URL> thumbnail;

		protected DefaultComplianceAssessmentPartSerialisationProxy(String name, ComplianceState state, String resultDescription, Optional<URL> thumbnail){
			this.name = name;
			this.complianceState = state;
			this.resultDescription = resultDescription;
			this.thumbnail = thumbnail;
		}
	}

	public ComplianceAssessmentIdentification getId() {
		// The subclass's simple name must be accepted by
		// ComplianceAssessmentIdentification.valueOf, so renaming a subclass changes its id or
		// makes the lookup fail.
		return ComplianceAssessmentIdentification.valueOf(getClass().getSimpleName());
	}

	@Override
	public ComplianceState getState() {
		return complianceState;
	}
	
	@Override
	public ComplianceProgress getProgress() {
		return ComplianceProgress.COMPLETED;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDetail() {
		return resultDescription;
	}
	
	@Override
	public Iterable<ResponseHolder> getResponses(ResponseBroker broker){
		return Collections.emptyList(); 
	}
	
	@Override
	public String getSummary(){
		// Shortens the detail to at most 10 characters, ellipsis included; "Missing cover art"
		// becomes "Missing...", while a detail of 10 characters or fewer comes back unchanged.
		return StringUtils.abbreviate(this.getDetail(), 10);
	}

	public String getUncompliantDetail() {
		// Gives the full detail only for a NONCOMPLIANT part and an empty string, not null, for
		// every other state.
		return complianceState.equals(ComplianceState.NONCOMPLIANT) ? getDetail() : "";
	}

	@Override
	public Optional<URL> getThumbnail() {
		return thumbnail;
	}
}
