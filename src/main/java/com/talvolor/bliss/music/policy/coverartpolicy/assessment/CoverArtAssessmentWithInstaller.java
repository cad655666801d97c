package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;

/**
 * CoverArtAssessments that are able to supply their own StorageStrategyInstaller
 */
public interface CoverArtAssessmentWithInstaller
{
    /**
     * Lets callers take the installer from the assessment itself instead of passing it separately.
     */
    public StorageStrategyInstaller getStorageStrategyInstaller();
}
