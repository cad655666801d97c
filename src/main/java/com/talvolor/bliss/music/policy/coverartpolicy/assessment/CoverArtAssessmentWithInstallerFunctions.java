/*
 * A Guava function that extracts the storage installer from an assessment, for use in transforms
 * over collections of assessments.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.google.common.base.Function;

public class CoverArtAssessmentWithInstallerFunctions {
   /**
    * Returns whatever installer the assessment holds, unchanged.
    */
   public static  Function<? super CoverArtAssessmentWithInstaller, StorageStrategyInstaller> INSTALLER = new Function<CoverArtAssessmentWithInstaller, StorageStrategyInstaller>() {
        @Override
        public StorageStrategyInstaller apply(final CoverArtAssessmentWithInstaller assessment) {
            return assessment.getStorageStrategyInstaller();
        }
    };
}
