/*
 * Static factories that build Compliance values with a fixed state (unknown, compliant or
 * non-compliant), a progress, a title and a detail, all backed by the nested ComplianceImpl.
 * Shorter overloads fill in defaults and pass down a chain of constructors ending in the
 * seven-argument one. The defaults are progress COMPLETED unless one is passed, a thumbnail of URI
 * "unknown", and empty error and response arrays. Equality of the built values looks only at state
 * and progress, so values with different titles or details count as equal.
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

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@SuppressWarnings("serial")
public class ComplianceFactory {
		
	/**
	 * Builds an instance with empty title and detail; the album is not consulted.
	 */
	public static Compliance compliance(Album album, ComplianceState state, ComplianceProgress progress) {
		return new ComplianceImpl(progress, state, "", "");
	}
	
	public static Compliance unknown(Album album, ComplianceProgress progress) {
		// The album name serves as both title and detail.
		return unknown(album.getName(), progress);
	}	
	
	public static Compliance unknown(String title, ComplianceProgress progress) {
		return new ComplianceImpl(progress, ComplianceState.UNKNOWN, title, title);
	}
	
	public static Compliance unknown(String title, String detail, ComplianceProgress progress) {
		return new ComplianceImpl(progress, ComplianceState.UNKNOWN, title, detail);
	}
	
	/**
	 * Progress is COMPLETED and the title doubles as the detail. The ComplianceError array binds
	 * to the varargs constructor, so it becomes the error list.
	 */
	public static Compliance unknown(String title, ComplianceError... errors) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED, ComplianceState.UNKNOWN, title, title, errors);
	}
	
	public static Compliance unknown(String title, String detail) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED, ComplianceState.UNKNOWN,	title, detail);
	}

	/**
	 * Passes a cost of zero to the three-argument overload, which builds a COMPLETED, COMPLIANT
	 * instance with no responses.
	 */
	public static Compliance compliant(String title, String detail) {
		return compliant(title, detail, 0);
	}
	

	public static Compliance compliant(String title, String detail, Response[] responses) {
		return compliant(title, detail, 0, responses);
	}	
	
	public static Compliance compliant(String title, String detail,	int cost) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED,	ComplianceState.COMPLIANT, title, detail);
	}
	
	public static Compliance compliant(String title, String detail,	int cost, Response[] responses) {
		return new ComplianceImpl(ComplianceProgress.COMPLETED,	ComplianceState.COMPLIANT, title, detail, responses);
	}
	
	/**
	 * The result is a CompletedUncompliant with empty title and detail. It has no responses
	 * because its varargs parameter receives an empty array.
	 */
	public static Compliance uncompliant() {
		return uncompliant("", "");
	}

	public static Compliance uncompliant(Response[] responses) {
		return uncompliant("", "", responses);
	}

	public static Compliance uncompliant(String title, String detail) {
		return new CompletedUncompliant(title, detail);
	}	

	
	public static Compliance uncompliant(String title, String detail, Response[] responses) {
		return new CompletedUncompliant(title, detail, responses);
	}	


	/**
	 * This is the only non-compliant overload that lets the caller choose progress. It yields a
	 * plain ComplianceImpl rather than a CompletedUncompliant, which equals still compares only by
	 * state and progress.
	 */
	public static Compliance uncompliant(String title, String detail, ComplianceProgress progress) {
		return new ComplianceImpl(progress, ComplianceState.NONCOMPLIANT, title, detail);
	}


	/**
	 * Fixes progress to COMPLETED and state to NONCOMPLIANT and adds no fields. It therefore
	 * compares equal to any ComplianceImpl with the same state and progress.
	 */
	public static class CompletedUncompliant extends ComplianceImpl {
		public CompletedUncompliant(String title, String detail, Response... responses) {
			super(ComplianceProgress.COMPLETED, ComplianceState.NONCOMPLIANT, title, detail, responses);
		}

	}	
	
	/**
	 * The fields are final, but the arrays are held by reference. Later changes to an array the
	 * caller passed in show up in the next getErrors or getResponses call.
	 */
	public static class ComplianceImpl extends AbstractCompliance implements Serializable {
		private final String title;
		private final String detail;
		private final ComplianceState state;
		private final ComplianceProgress progress;
		private final URI thumbnail;
		private final ComplianceError[] errors;
		final protected Response[] responses;

		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail) {
			// A Response[] argument binds to the overload below, while a ComplianceError[]
			// argument binds to the varargs one further down, since overload resolution picks the
			// exact array type.
			this(progress, state, title, detail, URI.create("unknown"), new Response[0]);
		} 

		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, Response[] responses) {
			this(progress, state, title, detail, URI.create("unknown"), responses);
		} 
		
		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, ComplianceError... complianceErrors) {
			this(progress, state, title, detail, URI.create("unknown"), complianceErrors, new Response[0]);
		} 
		
		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, URI thumbnail, Response[] responses) {
			this(progress, state, title, detail, thumbnail, new ComplianceError[0], responses);
		}
		
		public ComplianceImpl(ComplianceProgress progress, ComplianceState state, String title, String detail, URI thumbnail, ComplianceError[] complianceErrors, Response[] responses) {
			super();
			this.progress = progress;
			this.state = state;
			this.title = title;
			this.detail = detail;
			this.thumbnail = thumbnail;
			this.errors = complianceErrors;
			this.responses = responses;
		}

		@Override
		public Collection<ComplianceError> getErrors() {
			// Copies into a new ArrayList on each call, so callers can modify the result without
			// touching this instance.
			return Lists.newArrayList(errors);
		}	


		@Override
		public boolean equals(Object obj) {
			// Compares only state and progress; title, detail, thumbnail, errors and responses are
			// ignored. For example, compliant("a","x") equals compliant("b","y").
			if (!(obj instanceof ComplianceImpl)) return false;
			ComplianceImpl compare = (ComplianceImpl) obj;
			return new EqualsBuilder().append(state, compare.state).append(progress, compare.progress).isEquals();
		}		

		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so equal instances always have equal hash
			// codes.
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
		public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
			// Snapshots the array into an immutable list at call time, which throws
			// NullPointerException if any element is null. Each Response is then mapped through
			// RESPONSE_HOLDER lazily, again on every iteration.
			return Iterables.transform(ImmutableList.copyOf(responses), ResponseHolderFunctions.RESPONSE_HOLDER);
		}

	}
}
