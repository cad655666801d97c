/*
 * A compliant assessment of the track number tag for MP4 files, recording that padded track
 * numbers do not apply to them. Serialisation uses a proxy that carries only the tag, and the
 * proxy rebuilds a fresh instance with the fixed description.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.ObjectStreamException;
import java.io.Serializable;

class Mp4TrackNumberFormatPart     extends DefaultIndividualTagComplianceAssessmentPart
                                    implements Serializable {
    public Mp4TrackNumberFormatPart() {
        super(CommonTags.TRACK_NUMBER, "Track number", ComplianceState.COMPLIANT, "MP4s do not support padded track numbers");
    }

    /**
     * Only the tag is serialised; the state and the description come back from the constructor.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new Mp4TrackNumberFormatPartSerialisationProxy(tag);
    }
    
    private static final class Mp4TrackNumberFormatPartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {

        public Mp4TrackNumberFormatPartSerialisationProxy(Tag tag) {
            super(tag);
        }
        
        private Object readResolve() throws ObjectStreamException {
            // Rebuilds through the no-argument constructor and ignores the stored tag.
            return new Mp4TrackNumberFormatPart();
        }
    }
}
