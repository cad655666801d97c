/*
 * Builds compliant results for a tag check, in two variants: the tag is correct, or the tag is
 * present. Both go through one private constructor that fixes the state to COMPLIANT.
 * Serialisation goes through a proxy whose readResolve calls that same constructor, so a
 * deserialised part is rebuilt as compliant rather than copied field by field.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.ObjectStreamException;
import java.io.Serializable;

class SyncedTagCompliancePart extends DefaultIndividualTagComplianceAssessmentPart implements Serializable {
    public static SyncedTagCompliancePart synced(Tag tag, Album album) {
        // Uses the same "correctTag" name and Sync.CAP_ID as UnsyncedTagCompliancePart.incorrect,
        // so a pass and a fail of this check line up under one name.
        return new SyncedTagCompliancePart(tag, "correctTag", tag.name() + " is accurate", Sync.CAP_ID);
    }

    public static SyncedTagCompliancePart present(Tag tag, Album album) {
        // Reports the missing-tag check as passing, under the name and id shared with
        // UnsyncedTagCompliancePart.missing.
        return new SyncedTagCompliancePart(tag, MissingTagCompliancePart.NAME, tag.name() + " is accurate", MissingTagCompliancePart.CAP_ID);
    }

    private SyncedTagCompliancePart(Tag tag, String name, String detail, ComplianceAssessmentIdentification capId) {
        super(tag, name, ComplianceState.COMPLIANT, detail, capId);
    }

    /**
     * Replaces this object with the proxy when written, so the stream holds only the proxy's
     * fields.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new SyncedTagCompliancePartSerialisationProxy(this);
    }

    private static final class SyncedTagCompliancePartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {

        public SyncedTagCompliancePartSerialisationProxy(SyncedTagCompliancePart syncedTagCompliancePart) {
            super(syncedTagCompliancePart);
        }

        /**
         * Rebuilds through the private constructor from the stored tag, name, description and id,
         * which sets the COMPLIANT state again.
         */
        private Object readResolve() throws ObjectStreamException {
            return new SyncedTagCompliancePart(tag, name, resultDescription, capId);
        }
    }
}
