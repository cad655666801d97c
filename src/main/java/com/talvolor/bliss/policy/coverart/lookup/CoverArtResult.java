/*
 * Pairs the details of a found image with a numeric score.
 */
package com.talvolor.bliss.policy.coverart.lookup;

public interface CoverArtResult
{

    ImageInfo getImageInfo();

    double getScore();
}
