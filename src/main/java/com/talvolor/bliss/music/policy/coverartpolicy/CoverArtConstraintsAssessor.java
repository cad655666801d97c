/*
 * Contract for checking existing artwork against constraints of type C. Implementations get the
 * installer and storage context too; for example, the data-size check passes them into its
 * too-large assessment.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;

import java.io.IOException;

public interface CoverArtConstraintsAssessor<C extends CoverArtConstraints> {

    C getConstraints();

    /**
     * `IOException` is passed on to callers.
     */
    CoverArtAssessment assess(
            Artwork existingArt,
            StorageStrategyInstaller installer,
            StorageStrategyContext storageStrategyContext
    ) throws IOException;
}
