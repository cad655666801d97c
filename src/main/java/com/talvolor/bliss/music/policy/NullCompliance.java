/*
 * Placeholder Compliance shared through INSTANCE: no parts, errors or responses, empty detail and
 * title, progress NOT_STARTED, state UNKNOWN and the NULL assessment id.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentifications;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceError;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class NullCompliance implements Compliance<ComplianceAssessmentPart> {

    public static final Compliance<ComplianceAssessmentPart> INSTANCE = new NullCompliance();
    /**
     * Captured once when the class is initialised, so every NullCompliance reports the same
     * timestamp.
     */
    private static final long classCreationTimeForTimestamp = System.currentTimeMillis();

    /**
     * Protected rather than private, so subclasses can reuse these defaults.
     */
    protected NullCompliance(){
    }

    @Override
    public String getDetail() {
        return "";
    }

    @Override
    public Collection<ComplianceAssessmentPart> getParts() {
        return Collections.emptyList();
    }

    @Override
    public ComplianceProgress getProgress() {
        return ComplianceProgress.NOT_STARTED;
    }

    @Override
    public ComplianceState getState() {
        return ComplianceState.UNKNOWN;
    }

    @Override
    public URI getThumbnail() {
        // A valid URI with the scheme "null", so callers get a value instead of null.
        return URI.create("null:null");
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public Date getTimestamp() {
        // A new Date on each call, so a caller that mutates the result does not change what the
        // next caller sees.
        return new Date(classCreationTimeForTimestamp);
    }

    @Override
    public Collection<ComplianceError> getErrors() {
        return Collections.emptyList();
    }

    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
        return Collections.emptyList();
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return ComplianceAssessmentIdentifications.NULL;
    }

}
