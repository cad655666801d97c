package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;

/**
 * Result that creates a result score of 1.0 for a singular
 * {@link ImageInfo} given.
 */
public final class DefiniteMatchCoverArtResult extends
    DisplayableCoverArtResult implements Serializable
{
  private final ImageInfo image;

  public DefiniteMatchCoverArtResult(ImageInfo image)
  {
    this.image = image;
  }

  /**
   * The score is always 1, whatever the image.
   */
  public static CoverArtResult from(ImageInfo image)
  {
    return new DefiniteMatchCoverArtResult(image);
  }

  /**
   * Creates a result for the image at the given URI without reading its
   * dimensions.
   */
  public static CoverArtResult from(URI image, HttpClientConfiguration httpConfig)
  {
    try
    {
      // URI.toURL throws IllegalArgumentException for a relative URI. An unknown scheme gives
      // MalformedURLException, rethrown as IllegalArgumentException.
      return new DefiniteMatchCoverArtResult(
          CoverArtResultUtils.createImageInfoWithNoDimensions(image.toURL(), httpConfig));
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException("URI "
          + image + " could not be interpreted as a URL", e);
    }

  }

  @Override
  public double getScore()
  {
    return 1;
  }

  @Override
  public ImageInfo getImageInfo()
  {
    return image;
  }

}
