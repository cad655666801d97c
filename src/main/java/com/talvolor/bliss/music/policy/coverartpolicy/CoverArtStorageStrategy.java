/*
 * Storage strategy contract; the assessor in AutomaticFixerCoverArtCommand calls
 * prepareForAssessment before assess, and getInstaller provides the installer that writes the art.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;

public interface CoverArtStorageStrategy<T extends CoverArtAssessment> {

    void prepareForAssessment();

    T assess(Album album, Platform platform);

    StorageStrategyInstaller getInstaller(Album album, Platform platform);

}
