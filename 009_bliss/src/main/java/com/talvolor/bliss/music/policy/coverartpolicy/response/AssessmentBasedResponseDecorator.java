package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Wraps the given responses if certain criteria are met
 */
public class AssessmentBasedResponseDecorator implements ResponseDecorator {
    /**
     * Chooses a decorator by the class of the assessment. Builder methods return new copies and
     * never change an existing instance.
     */
    private static final Logger LOG = Logger.getLogger(AssessmentBasedResponseDecorator.class);
    private final ResponseDecorator defaultDecorator;
    private final Map<Class<?>, ResponseDecorator> assessmentTypeToDecorator;

    private AssessmentBasedResponseDecorator(ResponseDecorator defaultDecorator, Map<Class<?>, ResponseDecorator> assessmentTypeToDecorator) {
        this.defaultDecorator = defaultDecorator;
        this.assessmentTypeToDecorator = assessmentTypeToDecorator;
    }

    @Override
    public Response wrap(CoverArtAssessment assessmentSource, Response response) {
        // An entry matches when its key is the assessment's class or a supertype or interface of
        // it. So one entry covers all subclasses.
        Iterable<Map.Entry<Class<?>, ResponseDecorator>> matches = Iterables.filter(assessmentTypeToDecorator.entrySet(), new Predicate<Map.Entry<Class<?>, ResponseDecorator>>() {
            @Override
            public boolean apply(Map.Entry<Class<?>, ResponseDecorator> entry) {
                return entry.getKey().isAssignableFrom(assessmentSource.getClass());
            }
        });

        // When no registered type applies, the default decorator handles the response.
        if (matches == null || Iterables.isEmpty(matches)) {
            return defaultDecorator.wrap(assessmentSource, response);
        }

        // When more than one type matches, a warning is logged and the first match is used.
        // HashMap gives no fixed order, so which match wins does not follow the order of
        // registration.
        if (Iterables.size(matches) > 1) {
            LOG.warn("Found multiple matches for " + assessmentSource.getClass().getSimpleName() + ": " + matches);
        }

        ResponseDecorator decorator = matches.iterator().next().getValue();
        return decorator.wrap(assessmentSource, response);
    }

    /**
     * Starting point: every response is manual until types are added with the methods below.
     */
    public static AssessmentBasedResponseDecorator allManual() {
        return new AssessmentBasedResponseDecorator(ManualResponseDecorator.INSTANCE, Collections.<Class<?>, ResponseDecorator>emptyMap());
    }

    /**
     * Build a new decorator that will wrap any responses that represent the given assessment type as instances of
     * {@link AutomatableWrappedResponse}
     *
     * @param clazz the type to check for
     * @return a new decorator based on this, but with the different assessment type represented 
     */
    public AssessmentBasedResponseDecorator automaticFrom(Class<?> clazz) {
        // The map is copied so this instance stays unchanged. Adding a class already present
        // replaces its previous decorator.
        Map<Class<?>, ResponseDecorator> newMap = new HashMap<Class<?>, ResponseDecorator>(assessmentTypeToDecorator);
        newMap.put(clazz, AlwaysAutomaticResponseDecorator.INSTANCE);

        return new AssessmentBasedResponseDecorator(defaultDecorator, newMap);
    }

    /**
     * Build a new decorator that will leave any responses that represent the given assessment type undecorated, using
     * {@link NoDecorationResponseDecorator}
     *
     * @param clazz the type to check for
     * @return a new decorator based on this, but with the different assessment type represented
     */
    public AssessmentBasedResponseDecorator trustResponse(Class<?> clazz) {
        // Same copying rule as automaticFrom; the last call for a class decides its decorator.
        Map<Class<?>, ResponseDecorator> newMap = new HashMap<Class<?>, ResponseDecorator>(assessmentTypeToDecorator);
        newMap.put(clazz, NoDecorationResponseDecorator.INSTANCE);

        return new AssessmentBasedResponseDecorator(defaultDecorator, newMap);
    }
}
