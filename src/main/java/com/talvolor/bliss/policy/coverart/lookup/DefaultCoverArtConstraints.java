/*
 * Base constraint that judges a scored lookup result only by its image details and ignores the
 * score.
 */
package com.talvolor.bliss.policy.coverart.lookup;

import com.talvolor.bliss.music.policy.EvaluationParameters;

public abstract class DefaultCoverArtConstraints implements CoverArtConstraints
{
    public boolean complies(CoverArtResult coverArtResult, final EvaluationParameters params)
    {
        return complies(coverArtResult.getImageInfo(), params);
    }
}
