/*
 * Contract for a music policy typed by its context class: it yields the PolicyCommand to run,
 * turns a configuration into a QueryModifier, checks configurations, and reports its names and
 * compliance assessment types.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.model.Platform;

public interface MusicPolicy<C extends PolicyContext> {

    PolicyCommand enforce();

    QueryModifier updateConfiguration(MusicPolicyConfiguration policyConfiguration);

    MusicPolicyName getName();

    void validateConfiguration(MusicPolicyConfiguration policyConfig);

    String getFriendlyName();

     /**
      * MusicPolicyPredicates.hasContext calls this with a null Platform and uses the class of the
      * returned context.
      */
     C getContext(Platform resourceName);

    Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes();
}
