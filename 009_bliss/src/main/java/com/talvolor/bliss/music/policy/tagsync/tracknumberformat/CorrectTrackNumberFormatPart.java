/*
 * A compliant assessment of the track number tag, reporting that its format is correct.
 * Serialisation writes a proxy in its place, and reading that proxy back builds a fresh
 * CorrectTrackNumberFormatPart.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.ObjectStreamException;
import java.io.Serializable;

class CorrectTrackNumberFormatPart     extends DefaultIndividualTagComplianceAssessmentPart
                                        implements Serializable {
    public CorrectTrackNumberFormatPart() {
        super(CommonTags.TRACK_NUMBER, "Track number", ComplianceState.COMPLIANT, "Correct track number format");
    }

    /**
     * Serialises the proxy rather than this object. Only the tag is carried, and it is ignored on
     * the way back in.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new CorrectTrackNumberFormatPartSerialisationProxy(tag);
    }
    
    private static final class CorrectTrackNumberFormatPartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {

        public CorrectTrackNumberFormatPartSerialisationProxy(Tag tag) {
            super(tag);
        }
        
        /**
         * Rebuilds through the no-argument constructor, so the deserialised part gets the tag and
         * text fixed in that constructor.
         */
        private Object readResolve() throws ObjectStreamException {
            return new CorrectTrackNumberFormatPart();
        }
    }
}
