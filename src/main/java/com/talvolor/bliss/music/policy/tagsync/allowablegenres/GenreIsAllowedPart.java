package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Reports that every genre of the album is allowed.
 */
public class GenreIsAllowedPart extends DefaultIndividualTagComplianceAssessmentPart implements Serializable {

    public GenreIsAllowedPart() {
        super(CommonTags.GENRE, "Genre", ComplianceState.COMPLIANT, "Genres are allowable");
    }

    /**
     * Serialises through a proxy, as GenreIsDisallowedPart does: the parent has no no-argument
     * constructor to read this part back with.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new GenreIsAllowedPartSerialisationProxy();
    }

    private static final class GenreIsAllowedPartSerialisationProxy implements Serializable {

        private Object readResolve() throws ObjectStreamException {
            return new GenreIsAllowedPart();
        }
    }
}
