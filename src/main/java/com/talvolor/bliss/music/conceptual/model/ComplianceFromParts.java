/*
 * Derives a compliance's state, detail and responses from a list of assessment parts. State is
 * recomputed on every call: COMPLIANT when no part is outside COMPLIANT and IRRELEVANT, otherwise
 * NONCOMPLIANT. The detail comes from the first part outside those two states. Responses are the
 * concatenation of each part's responses, wrapped in a caching lazy iterable. Progress is always
 * COMPLETED, and subclasses can narrow which parts give responses by overriding
 * getPartsToReturnResponsesFor.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.NullResponseBroker;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.collections.CachingLazyIterable;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A compliance aggregates compliance parts to determine the state of a compliance.
 */
public abstract class ComplianceFromParts<T extends ComplianceAssessmentPart> extends AbstractCompliance<T> {
	
	private final Collection<T> parts;

	/**
	 * The array is copied into an ArrayList, a list MapDB stores without reaching into java.util.
	 */
	public ComplianceFromParts(T[] complianceAssessmentParts) {
		// The creation time is taken from the system clock at construction.
		this(System.currentTimeMillis(), complianceAssessmentParts);
	}

	public ComplianceFromParts(long created, T[] complianceAssessmentParts) {
		super(created);
		// The copy decouples the stored parts from the caller's array. An empty array leaves no
		// uncompliant part, so the state is COMPLIANT.
		parts = new ArrayList<>(Arrays.asList(complianceAssessmentParts));
	}

	@Override
	public Collection<T> getParts() {
		// Returns the live list, so changes made through it alter the state and detail computed
		// later.
		return parts;
	}

	@Override
	public String getDetail() {
		// For example, parts in the states COMPLIANT, UNKNOWN and NONCOMPLIANT give state
		// NONCOMPLIANT and the UNKNOWN part's detail, because that part comes first.
		if (getState().equals(ComplianceState.NONCOMPLIANT)) {
			ComplianceAssessmentPart firstUncompliantChild = firstUncompliantChild(parts);
			if (firstUncompliantChild != null) return firstUncompliantChild.getDetail();
		} 
		return "";
	}

	
	/**
	 * Returns the first part, in iteration order, whose state is neither COMPLIANT nor
	 * IRRELEVANT, or null if there is none or the collection is empty.
	 */
	public static ComplianceAssessmentPart firstUncompliantChild(Collection<? extends ComplianceAssessmentPart> parts) {
		for (ComplianceAssessmentPart child : parts) {
			if (!child.getState().equals(ComplianceState.COMPLIANT) && !child.getState().equals(ComplianceState.IRRELEVANT)) return child;
		}
		return null;
	}

	@Override
	public ComplianceProgress getProgress() {
		return ComplianceProgress.COMPLETED;
	}

	@Override
	public ComplianceState getState() {
		return allPartsAreCompliant() ? ComplianceState.COMPLIANT : ComplianceState.NONCOMPLIANT;
	}
	
	private boolean allPartsAreCompliant() {
		return firstUncompliantChild(parts) == null;
	}	
	
	@Override
	public String toString() {
		// Builds the responses twice, each time as a new lazy iterable, using the null broker so
		// no real broker is needed for the text.
		return getClass().getSimpleName() + ": " + getTitle() + " " + getState() + " " + getDetail() +	(Iterables.isEmpty(getResponses(NullResponseBroker.INSTANCE)) ? "" : " responses: {" + getResponses(NullResponseBroker.INSTANCE) + "}");
	}


	@SuppressWarnings("unchecked")
	@Override
	public Iterable<ResponseHolder> getResponses(final ResponseBroker broker) {
		// No part is asked for responses until the result is iterated; the concatenated view is
		// then wrapped by CachingLazyIterable.
		return CachingLazyIterable.createFromIterable(Iterables.<ResponseHolder> concat(Iterables.transform(
				getPartsToReturnResponsesFor(),
				new Function<T, Iterable<ResponseHolder>>() {
					@Override
					public Iterable<ResponseHolder> apply(T input) {
						return input.getResponses(broker);
					}
				})));
	}
	
	/**
	 * By default every part contributes responses; subclasses may return a subset.
	 */
	protected Iterable<? extends T> getPartsToReturnResponsesFor() {
		return parts;
	}

}
