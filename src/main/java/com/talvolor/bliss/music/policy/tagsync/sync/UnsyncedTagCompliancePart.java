/*
 * Builds noncompliant results for a tag check, either for an incorrect tag or for a missing tag.
 * Each result records the affected storage nodes, optional suggestions and an optional
 * response-title override. Instances are immutable: each with/override method returns a new part,
 * copying the other fields. Serialisation goes through a proxy that carries the detail text and
 * rebuilds the part through the private constructor.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.talvolor.google.base.Optionals;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.io.Serializable;

class UnsyncedTagCompliancePart extends IndividualTagSyncComplianceAssessmentPart implements Serializable {
    /**
     * The same string that SyncedTagCompliancePart.synced uses, so a correct result and an
     * incorrect result share the name "correctTag".
     */
    public static final String INCORRECT_NAME = "correctTag";
    public static final String MISSING_NAME = MissingTagCompliancePart.NAME;

    public static UnsyncedTagCompliancePart incorrect(Tag tag, Album album) {
        // By default every storage node of the album counts as affected.
        return incorrect(tag, album, album.getStorageNodes());
    }

    public static UnsyncedTagCompliancePart incorrect(Tag tag, Album album, Iterable<? extends StorageNode> nodesOfInterest) {
        // Starts with no suggestions and no title override. The detail reads, for example,
        // "<friendly tag name> is incorrect".
        return new UnsyncedTagCompliancePart(INCORRECT_NAME, Sync.CAP_ID, tag, Tags.toFriendlyName(tag) + " is incorrect", ImmutableList.<IndividualTagSyncComplianceAssessmentPart.Suggestion>of(), nodesOfInterest, Optional.<Function<String, String>>absent());
    }

    public static UnsyncedTagCompliancePart missing(Tag tag, Album album) {
        return missing(tag, album, album.getStorageNodes());
    }

    public static UnsyncedTagCompliancePart missing(Tag tag, Album album, Iterable<? extends StorageNode> nodesOfInterest) {
        // Shares the missing-tag id and name with the compliant present() part, so both report
        // under the missing-tag check.
        return new UnsyncedTagCompliancePart(MISSING_NAME, MissingTagCompliancePart.CAP_ID, tag, Tags.toFriendlyName(tag) + " is missing", ImmutableList.<IndividualTagSyncComplianceAssessmentPart.Suggestion>of(), nodesOfInterest, Optional.<Function<String, String>>absent());
    }

    private UnsyncedTagCompliancePart(String name, ComplianceAssessmentIdentification capId, Tag tag, String resultDescription, Iterable<Suggestion> suggestions, Iterable<? extends StorageNode> affectedNodes, Optional<Function<String, String>> responseTitleOverride) {
        // The state is always NONCOMPLIANT; it is set here and not taken from any caller.
        super(tag, name, ComplianceState.NONCOMPLIANT, resultDescription, capId, suggestions, affectedNodes, responseTitleOverride);
    }

    private Object writeReplace() throws ObjectStreamException {
        return new UnsyncedTagCompliancePartSerialisationProxy(this);
    }

    private static final class UnsyncedTagCompliancePartSerialisationProxy extends IndividualTagSyncComplianceAssessmentPartSerialisationProxy {
        /**
         * The detail is kept in its own field so readResolve can pass it back in as the result
         * description.
         */
        private final String detail;

        public UnsyncedTagCompliancePartSerialisationProxy(UnsyncedTagCompliancePart syncedTagCompliancePart) {
            super(syncedTagCompliancePart);
            detail = syncedTagCompliancePart.getDetail();
        }

        private Object readResolve() throws ObjectStreamException {
            // affectedNodes passes through Optionals.flatten before reaching the constructor,
            // which takes a plain Iterable of nodes.
            return new UnsyncedTagCompliancePart(name, capId, tag, detail, suggestions, Optionals.flatten(affectedNodes), responseTitleOverride);
        }

    }

    /**
     * Like the other with/override methods, this calls getAffectedStorageNodes().get(), so it
     * needs the affected nodes to be present; Guava's Optional.get throws IllegalStateException
     * when they are absent.
     */
    public UnsyncedTagCompliancePart withSuggestions(Iterable<IndividualTagSyncComplianceAssessmentPart.Suggestion> suggestions) {
        return new UnsyncedTagCompliancePart(getName(), getId(), tag, getDetail(), suggestions, getAffectedStorageNodes().get(), responseTitleOverride);
    }

    public UnsyncedTagCompliancePart overrideResponseTitle(Function<String, String> title) {
        // Keeps the name, id, detail and nodes. It passes getExpected() as the suggestions and
        // sets the title override to the given function.
        return new UnsyncedTagCompliancePart(getName(), getId(), tag, getDetail(), getExpected(), getAffectedStorageNodes().get(), Optional.of(title));
    }

    public UnsyncedTagCompliancePart overrideDetail(String detail) {
        // Keeps everything except the result description, which becomes the given detail.
        return new UnsyncedTagCompliancePart(getName(), getId(), tag, detail, getExpected(), getAffectedStorageNodes().get(), responseTitleOverride);
    }

    public UnsyncedTagCompliancePart withProbability(double probability) {
        return new UnsyncedTagCompliancePart(getName(), getId(), tag, getDetail(), getExpected(), getAffectedStorageNodes().get(), responseTitleOverride);
    }

}
