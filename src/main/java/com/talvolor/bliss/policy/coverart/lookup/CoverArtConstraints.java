/*
 * Contract for checking whether cover art meets requirements, given either as stored artwork, as
 * image details with evaluation parameters, or as a scored lookup result.
 */
package com.talvolor.bliss.policy.coverart.lookup;

import com.talvolor.bliss.music.policy.EvaluationParameters;
import com.talvolor.bliss.platform.storage.Artwork;

import java.io.IOException;
import java.io.Serializable;

public interface CoverArtConstraints extends Serializable
{
    boolean complies(Artwork artwork) throws IOException;

    boolean complies(ImageInfo imageInfo, EvaluationParameters evaluationParameters);

    boolean complies(CoverArtResult coverArtResult, final EvaluationParameters params);
}
