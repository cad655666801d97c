/*
 * Base for music policies that holds the platform handed in through informContext and reaches the
 * tagged model and storage node factory through it.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.google.common.collect.ImmutableList;

public abstract class DefaultMusicPolicy<C extends PolicyContext> implements MusicPolicy<C> {

    private Platform platform;

    /**
     * Uses the binary class name with each $ turned into a dot, e.g. a nested class
     * a.b.Outer$Inner gives a.b.Outer.Inner.
     */
    public MusicPolicyName getName() {
        return MusicPolicyName.valueOf(getClass().getName()
                                               .replaceAll("\\$", "."));
    }

    public void informContext(Platform context) {
        this.platform = context;
    }

    protected Platform getPlatform() {
        return this.platform;
    }

    /**
     * Needs informContext to have been called first, because the platform field is null until
     * then.
     */
    protected TaggedModel getTaggedModel() {
        return platform.getTaggedModel();
    }

    protected StorageNodeFactory getStorageNodeFactory() {
        return platform.getStorageSubsystem().getStorageNodeFactory();
    }

    public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
        return ImmutableList.of();
    }
}
