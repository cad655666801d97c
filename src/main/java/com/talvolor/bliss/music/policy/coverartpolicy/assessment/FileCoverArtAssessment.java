package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.File;

/**
 * Interface deliminating assessments on cover art stored in a file - this isn't all cover art as if we choose "embedded" that could refer
 * to a linked as well as a stored image.
 *
 * @see CoverArtAssessment
 */
public interface FileCoverArtAssessment extends StorageCoverArtAssessment
{
    /**
     * Evaluates to "File", the storage kind this interface covers.
     */
    public static final String NAME = "File";

    /**
     * The files the assessment applies to; embedded art is covered by EmbeddedCoverArtAssessment
     * instead.
     */
    File[] getTargetFiles();
}
