/*
 * Holds Guava functions that read a compliance's errors and, given a broker, its responses.
 * Compliance is used as a raw type, which the warning suppression covers.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Function;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;

import java.util.Collection;

@SuppressWarnings("rawtypes")
public final class ComplianceFunctions {
	private ComplianceFunctions() {
	}

	public static final Function<Compliance, Collection<ComplianceError>> ERRORS = new Function<Compliance, Collection<ComplianceError>>() {
		@Override
		public Collection<ComplianceError> apply(Compliance compliance) {
			return compliance.getErrors();
		}
	};

	/**
	 * The responses of a compliance, made through the given broker.
	 */
	public static Function<Compliance, Iterable<ResponseHolder>> responses(final ResponseBroker broker) {
		// Each call makes a new function bound to this broker, which is passed to getResponses for
		// every compliance the function is applied to.
		return new Function<Compliance, Iterable<ResponseHolder>>() {
			@Override
			public Iterable<ResponseHolder> apply(Compliance compliance) {
				return compliance.getResponses(broker);
			}
		};
	}
}
