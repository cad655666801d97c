/*
 * Groups assessments of one kind together with their responses, and adds a fixed name and id that
 * the getters return as stored. Serialisation goes through a proxy. writeReplace writes the
 * grouped assessments, the original responses, the name and the id. The proxy's readResolve hands
 * these back to the public constructor, so a group that is read back is built by the same super
 * call as a new one.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A group of assessments of one kind that carries its name and id as given.
 */
public class DefaultGroupedCoverArtAssessment<T extends CoverArtAssessment> extends GroupedCoverArtAssessment<T> implements Serializable {

    private final String name;
    private final ComplianceAssessmentIdentification id;

    public DefaultGroupedCoverArtAssessment(final Collection<? extends T> groupedAssessments, final List<? extends Response> responses,
            final String name, final ComplianceAssessmentIdentification id) {
        super(groupedAssessments, responses);
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return id;
    }

    /**
     * Any stream written from this class holds the proxy instead, so a reader only ever rebuilds
     * the group from these four values.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new DefaultGroupedCoverArtAssessmentSerialisationProxy<T>(getGroupedAssessments(), getOriginalResponses(), name, id);
    }

    private static final class DefaultGroupedCoverArtAssessmentSerialisationProxy<T extends CoverArtAssessment> extends GroupedAssessmentSerialisationProxy<T> {

        private final String name;
        private final ComplianceAssessmentIdentification id;

        DefaultGroupedCoverArtAssessmentSerialisationProxy(final Collection<? extends T> groupedAssessments, final List<? extends Response> responses,
                final String name, final ComplianceAssessmentIdentification id) {
            super(groupedAssessments, responses);
            this.name = name;
            this.id = id;
        }

        /**
         * Rebuilds the group from the stored values. The type argument T is erased, so the group
         * read back is not checked against it.
         */
        private Object readResolve() throws ObjectStreamException {
            return new DefaultGroupedCoverArtAssessment<T>(groupedAssessments, responses, name, id);
        }
    }
}
