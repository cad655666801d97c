/*
 * A noncompliant assessment of the track number tag for the case where the assessment itself
 * threw, with the exception's message in the description. Serialisation goes through a proxy that
 * carries the exception and rebuilds the part from it.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.ObjectStreamException;
import java.io.Serializable;

class FailedToAssessTrackNumberFormat   extends DefaultIndividualTagComplianceAssessmentPart
                                        implements Serializable {
    private final Exception e;

    /**
     * The exception must be non-null, because its message is read here to build the description.
     */
    public FailedToAssessTrackNumberFormat(Exception e) {
        super(CommonTags.TRACK_NUMBER, "Track number", ComplianceState.NONCOMPLIANT, new StringBuilder("Couldn't assess track number format: ").append(e.getMessage()).toString());
        this.e = e;
    }
    
    /**
     * Only the tag and the exception are written. The description is not stored, because
     * readResolve recomputes it from the exception.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new FailedToAssessTrackNumberFormatSerialisationProxy(tag, e);
    }
    
    private static final class FailedToAssessTrackNumberFormatSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {
        private final Exception e;

        public FailedToAssessTrackNumberFormatSerialisationProxy(Tag tag, Exception e) {
            super(tag);
            this.e = e;
        }
        
        private Object readResolve() throws ObjectStreamException {
            // Calling the public constructor rebuilds the description text from the exception's
            // message.
            return new FailedToAssessTrackNumberFormat(e);
        }
    }

}
