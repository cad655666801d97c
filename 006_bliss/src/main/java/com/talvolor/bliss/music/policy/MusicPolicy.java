/*
 * Contract for a music policy: it names itself, produces the command that enforces it, exposes a
 * typed context, receives the platform, and accepts and checks configuration entries.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.platform.model.Platform;

public interface MusicPolicy<C extends PolicyContext> {

    MusicPolicyName getName();

    PolicyCommand enforce();

    String getFriendlyName();

    void informContext(Platform context);

    C getContext();

    Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes();

    void updateConfiguration(MusicPolicyConfiguration entry);

    void validateConfiguration(MusicPolicyConfiguration entry);
}
