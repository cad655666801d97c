/*
 * Base behaviour for cover-art assessments. It names an assessment by its runtime class, gives no
 * responses, ignores visitors and has an empty description. It derives the summary from the
 * description, so subclasses that override only getDescription get a matching short summary.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

abstract class DefaultCoverArtAssessment implements CoverArtAssessment {
    @Override
    public String getName() {
        // Uses the runtime subclass name, so each concrete assessment gets its own name with no
        // override.
        return getClass().getSimpleName();
    }

    @Override
    public Collection<? extends Response> getResponses(final AlbumCoverArtAssessment albumCoverArtAssessment, final HttpClientConfiguration httpConfig) {
        // By default an assessment suggests no responses. The same immutable empty list is
        // returned on every call.
        return Collections.emptyList();
    }

    @Override
    public void accept(final AssessmentVisitor assessmentVisitor) {
        //do nothing
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getSummary() {
        // Shortens the description to at most 10 characters. A 20-character description becomes
        // its first 7 characters plus "...", one of 10 or fewer is left unchanged, and the empty
        // default gives an empty summary.
        return StringUtils.abbreviate(getDescription(), 10);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("name", getName())
            .append("description", getDescription()).toString();
    }
}
