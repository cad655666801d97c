/*
 * Builds Compliance results through static overloads that pick a progress, a state, a title and
 * detail, and optional errors or responses. Every overload and every constructor ends in the
 * seven-argument ComplianceImpl constructor. The shorter constructors fill in defaults: a
 * thumbnail URI of "unknown", an empty error array and an empty response array.
 * CompletedUncompliant fixes progress to COMPLETED and state to NONCOMPLIANT. Results keep their
 * values in final fields, and equality looks only at state and progress.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolderFunctions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ComplianceFactory {
	/**
	 * Returns a result with the given state and progress and with empty title and detail; the
	 * album argument is not read.
	 */
	public static Compliance<ComplianceAssessmentPart> compliance(final Album album, final 
			ComplianceState state, ComplianceProgress progress) { 
		 return new ComplianceImpl(progress, state, "", ""); 
	}
	
	public static Compliance<ComplianceAssessmentPart> unknown(final Album album, 
			ComplianceProgress progress) {
		return unknown(album.getName(), progress);
	}
	
	public static Compliance<ComplianceAssessmentPart> unknown(final String title, 
			ComplianceProgress progress) {
		return new ComplianceImpl(progress, ComplianceState.UNKNOWN, title, title); 
	}
	
	public static Compliance<ComplianceAssessmentPart> unknown(String title, String detail, ComplianceProgress progress) {
		return new ComplianceImpl(progress, ComplianceState.UNKNOWN, title, detail); 
	}
	
	/**
	 * Errors imply COMPLETED progress and UNKNOWN state, and the title is reused as the detail;
	 * the ComplianceError varargs array selects the error constructor, not the Response[] one.
	 */
	public static Compliance<ComplianceAssessmentPart> unknown(final String title, final 
			ComplianceError... errors) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED, ComplianceState.UNKNOWN, title, title, errors); 
	}
	
	public static Compliance<ComplianceAssessmentPart> unknown(String title, String detail) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED, ComplianceState.UNKNOWN, title, detail); 
	}
	
	public static Compliance<ComplianceAssessmentPart> compliant(final String title, final String detail) {
		return compliant(title, detail, 0);
	}
	
	public static Compliance<ComplianceAssessmentPart> compliant(final String title, final String detail, 
			final Response[] responses) {
		return compliant(title, detail, 0, responses);
	}
	
	/**
	 * The cost is not stored, and the result carries no responses.
	 */
	public static Compliance<ComplianceAssessmentPart> compliant(final String title, final String detail, final 
			int cost) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED, ComplianceState.COMPLIANT, title, detail);
	}
	
	public static Compliance<ComplianceAssessmentPart> compliant(final String title, final String detail, final 
			int cost, final Response[] responses) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED, ComplianceState.COMPLIANT, title, detail, responses);
	}
	
	/**
	 * This form and the actions-only form use empty title and detail and go through
	 * CompletedUncompliant, so progress is COMPLETED.
	 */
	public static Compliance<ComplianceAssessmentPart> uncompliant() {
		return uncompliant("", "");
	}
	
	public static Compliance<ComplianceAssessmentPart> uncompliant(final Response[] actions) {
		return uncompliant("", "", actions);
	}
	
	public static Compliance<ComplianceAssessmentPart> uncompliant(final String title, final String detail) {
		return new CompletedUncompliant(title, detail);
	}
	
	public static Compliance<ComplianceAssessmentPart> uncompliant(final String title, final String detail, 
			final Response[] responses) {
		return new CompletedUncompliant(title, detail, responses);
	}
	
	/**
	 * Unlike the other uncompliant overloads, progress comes from the caller instead of being
	 * fixed to COMPLETED.
	 */
	public static Compliance<ComplianceAssessmentPart> uncompliant(final String title, final String detail, 
			ComplianceProgress progress) {
		return new ComplianceImpl(progress, ComplianceState.NONCOMPLIANT, title, detail);
	}
	
	public static class CompletedUncompliant extends ComplianceImpl {
		public CompletedUncompliant(String title, String detail, Response... resp) {
			super(ComplianceProgress.COMPLETED, ComplianceState.NONCOMPLIANT, title, detail, resp);
		}
	}
	
	/**
	 * Value holder behind every factory result; the constructors chain down to the last one, which
	 * assigns all seven fields.
	 */
	public static class ComplianceImpl extends AbstractCompliance<ComplianceAssessmentPart> implements Serializable {
		private final String title;
		private final String detail;
		private final ComplianceState state;
		private final ComplianceProgress progress;
		private final URI thumbnail;
		private final ComplianceError[] errors;
		protected final Response[] responses;

		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail) {
			// The default thumbnail is the relative URI "unknown", not null, so getThumbnail never
			// returns null through this path.
			this(progress, state, title, detail, URI.create("unknown"), new Response[0]);
		}
		
		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, 
				Response[] responses) {
			this(progress, state, title, detail, URI.create("unknown"), responses);
		}
		
		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, ComplianceError... complianceErrors) {
			this(progress, state, title, detail, URI.create("unknown"), complianceErrors, new Response[0]);
		}
		
		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, 
				URI thumbnail, Response[] responses) {
			this(progress, state, title, detail, thumbnail, new ComplianceError[0], responses);
		}
		
		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, 
				URI thumbnail, ComplianceError[] complianceErrors, Response[] responses) {
			this.progress = progress;
			this.state = state;
			this.title = title;
			this.detail = detail;
			this.thumbnail = thumbnail;
			// The arrays are stored as passed, not copied, so a caller who later changes them
			// changes what getErrors and getResponses see.
			this.errors = complianceErrors;
			this.responses = responses;
		}
		
		@Override
		public Collection<ComplianceError> getErrors() {
			// Builds a new ArrayList on each call, so callers may modify the returned collection
			// without touching this object.
			return Lists.newArrayList(errors);
		}
		
		@Override
		public boolean equals(Object obj) {
			// Only state and progress are compared, so results with different titles, errors or
			// responses are equal; instanceof also lets a CompletedUncompliant equal a plain
			// ComplianceImpl with the same two values.
			if (!(obj instanceof ComplianceImpl)) return false;
			ComplianceImpl compare = (ComplianceImpl) obj;
			return new EqualsBuilder().append(state, compare.state).append(progress, compare.progress).isEquals();	 
		}
		
		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, which keeps equal objects in the
			// same hash bucket.
			return new HashCodeBuilder().append(state).append(progress).toHashCode();
		}

		@Override
		public ComplianceState getState() {
			return state;
			
		}

		@Override
		public ComplianceProgress getProgress() {
			return progress; 
		}

		@Override
		public String getDetail() {
			return detail;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public URI getThumbnail() {
			return thumbnail;
		}
		
		@Override
		public Iterable<ResponseHolder> getResponses(final ResponseBroker broker) {
			// Copies the responses into an ImmutableList and lazily wraps each one with
			// RESPONSE_HOLDER; the broker is not used. ImmutableList.copyOf throws
			// NullPointerException if the array or any element is null.
			return Iterables.transform(ImmutableList.copyOf(responses), ResponseHolderFunctions.RESPONSE_HOLDER);
		}
	}
}
