/*
 * Chooses which ResponseDecorator wraps a response according to the runtime class of the
 * assessment that produced it. Instances are immutable: allManual starts with a manual default and
 * no mappings, and automaticFrom and trustResponse each return a new decorator with one more class
 * mapped, leaving the receiver unchanged. A mapping matches when its class is the assessment's own
 * class or a supertype of it.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AssessmentBasedResponseDecorator implements ResponseDecorator {

	private static final Logger LOG = Logger.getLogger(AssessmentBasedResponseDecorator.class);
	
	private final ResponseDecorator defaultDecorator;
	/**
	 * Keyed by class; registering a class that is already present replaces its decorator in the
	 * copy.
	 */
	private final Map<Class<?>, ResponseDecorator> assessmentTypeToDecorator;

	private AssessmentBasedResponseDecorator(ResponseDecorator defaultDecorator, Map<Class<?>, ResponseDecorator> assessmentTypeToDecorator) {
		this.defaultDecorator = defaultDecorator;
		this.assessmentTypeToDecorator = assessmentTypeToDecorator;
	}
	
	@Override
	public Response wrap(final CoverArtAssessment assessmentSource, Response response) {
		// Iterables.filter gives a lazy view, so isEmpty, size and iterator each re-test every
		// entry of the map.
		Iterable<Map.Entry<Class<?>, ResponseDecorator>> matches = Iterables.filter(assessmentTypeToDecorator.entrySet(), new Predicate<Map.Entry<Class<?>, ResponseDecorator>>() {
			@Override
			public boolean apply(Map.Entry<Class<?>, ResponseDecorator> entry) {
				return entry.getKey().isAssignableFrom(assessmentSource.getClass());
			}
		});
		if (matches==null || Iterables.isEmpty(matches)) {
			return defaultDecorator.wrap(assessmentSource, response);
		}
		else {
			if (Iterables.size(matches)>1) {
				LOG.warn("Found multiple matches for " + assessmentSource.getClass().getSimpleName() + ": " + matches);
			}			
			// With several matches, the first one the map happens to iterate is used; a HashMap
			// gives no set order.
			ResponseDecorator decorator = matches.iterator().next().getValue();
			return decorator.wrap(assessmentSource, response);
		}
	}

	/**
	 * Every assessment falls to ManualResponseDecorator until classes are mapped, e.g.
	 * allManual().automaticFrom(X.class) sends X and its subclasses to
	 * AlwaysAutomaticResponseDecorator.
	 */
	public static AssessmentBasedResponseDecorator allManual() {
		return new AssessmentBasedResponseDecorator(
				ManualResponseDecorator.INSTANCE,
				Collections.<Class<?>, ResponseDecorator>emptyMap());
	}
	
	public AssessmentBasedResponseDecorator automaticFrom(Class<?> clazz) {
		HashMap<Class<?>,ResponseDecorator> newMap = new HashMap<Class<?>,ResponseDecorator>(this.assessmentTypeToDecorator);
		newMap.put(clazz, AlwaysAutomaticResponseDecorator.INSTANCE);
		return new AssessmentBasedResponseDecorator(defaultDecorator, newMap);
	}	

	public AssessmentBasedResponseDecorator trustResponse(Class<?> clazz) {
		HashMap<Class<?>,ResponseDecorator> newMap = new HashMap<Class<?>,ResponseDecorator>(this.assessmentTypeToDecorator);
		newMap.put(clazz, NoDecorationResponseDecorator.INSTANCE);
		return new AssessmentBasedResponseDecorator(defaultDecorator, newMap);
	}	
}
