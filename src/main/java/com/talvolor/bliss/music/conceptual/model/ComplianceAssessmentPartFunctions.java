/*
 * Guava Function constants and a factory that read a compliance assessment part's name, thumbnail
 * or responses, for use in transforms such as Iterables.transform.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.net.URL;

public class ComplianceAssessmentPartFunctions {
	public static final Function<ComplianceAssessmentPart, String> NAME = new Function<ComplianceAssessmentPart, String>() {
		@Override
		public String apply(ComplianceAssessmentPart part) {
			return part.getName();
		}
	};
	public static final Function<ComplianceAssessmentPart, Optional<URL>> THUMBNAIL = new Function<ComplianceAssessmentPart, Optional<URL>>() {
		@Override
		public Optional<URL> apply(ComplianceAssessmentPart part) {
			return part.getThumbnail();
		}
	};

	/**
	 * Captures the broker once and passes it to getResponses for every part the returned function
	 * is applied to.
	 */
	public static Function<ComplianceAssessmentPart, Iterable<ResponseHolder>> responses(final ResponseBroker broker) {
		return new Function<ComplianceAssessmentPart, Iterable<ResponseHolder>>() {
			@Override
			public Iterable<ResponseHolder> apply(ComplianceAssessmentPart part) {
				return part.getResponses(broker);
			}
		};
	}
}
