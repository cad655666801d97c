package com.talvolor.bliss.policy.coverart.lookup;

import com.talvolor.util.ImageFormat;

import java.util.Set;

/**
 * Constraints on the image format of cover art.
 */
public interface CoverArtImageFormatConstraints extends CoverArtConstraints {

    Set<ImageFormat> getAllowableFormats();
}
