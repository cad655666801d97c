/*
 * Constraints that reject every artwork and every image. They are exposed as one shared INSTANCE,
 * and the private constructor prevents any further instances.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.policy.EvaluationParameters;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.IOException;

public class DisallowEverythingConstraints extends DefaultCoverArtConstraints
{

  public static CoverArtConstraints INSTANCE = new DisallowEverythingConstraints();

  private DisallowEverythingConstraints()
  {
  }

  /**
   * Returns false without opening the artwork.
   */
  @Override
  public boolean complies(Artwork art) throws IOException
  {
    return false;
  }

  @Override
  public boolean complies(ImageInfo image, EvaluationParameters evalParams)
  {
    return false;
  }

}
