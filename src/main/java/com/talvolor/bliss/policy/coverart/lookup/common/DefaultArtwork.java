/*
 * Artwork whose source URI, content, size and location all come from one CoverArtLocation, while
 * the description, picture type and image format are fixed at construction. The three-argument
 * constructor asks the location for its format and can fail with an IOException; the four-argument
 * one takes the format as given. Each openInputStream call opens a new stream from the location,
 * and the caller must close it. This artwork reports no image URL and is not linked.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class DefaultArtwork implements Artwork
{

  public static final Logger LOG = Logger.getLogger(DefaultArtwork.class);

  private final String description;
  private final Supplier<? extends InputStream> input;
  private final int pictureType;
  private final CoverArtLocation coverArtLocation;
  private final URI source;
  private final ImageFormat imageFormat;

  public DefaultArtwork(String description, int pictureType,
      final CoverArtLocation locationForSavedCoverArt) throws IOException
  {
    this(description, pictureType, locationForSavedCoverArt,
        imageType(locationForSavedCoverArt));
  }

  /**
   * A static helper, because an argument to this(...) cannot call instance methods before
   * construction.
   */
  private static ImageFormat imageType(
      CoverArtLocation locationForSavedCoverArt) throws IOException
  {
    return locationForSavedCoverArt.imageFormat();
  }

  public DefaultArtwork(String description, int pictureType,
      final CoverArtLocation locationForSavedCoverArt, ImageFormat imageFormat)
  {
    coverArtLocation = locationForSavedCoverArt;
    this.pictureType = pictureType;
    // A null description falls back to "cover art", so getDescription does not return null.
    this.description = description != null ? description : "cover art";
    this.imageFormat = imageFormat;
    // The source URI is read from the location once here and not refreshed later.
    this.source = locationForSavedCoverArt.getIdentifier();

    // Opens a new stream on every get without caching. An IOException becomes an
    // IllegalStateException that names the location's identifier.
    input = new Supplier<InputStream>()
    {
      @Override
      public InputStream get()
      {
        try
        {
          return locationForSavedCoverArt.getInput();
        }
        catch (IOException e)
        {
          throw new IllegalStateException("Failed to open "
              + InputStream.class.getSimpleName() + " to "
              + locationForSavedCoverArt.getIdentifier(), e);
        }
      }
    };
  }

  @Override
  public URI getSource()
  {
    return source;
  }

  public String getDescription()
  {
    return description;
  }

  @Override
  public InputStream openInputStream()
  {
    return input.get();
  }

  @Override
  public int getPictureType()
  {
    return pictureType;
  }

  @Override
  public String getImageUrl()
  {
    return null;
  }

  public boolean isLinked()
  {
    return false;
  }

  /**
   * Ignores httpConfig, so callers such as CoverArtUtils.overMaximumImageSize may pass null. A
   * failure to read the size is wrapped as a CoverArtException.
   */
  @Override
  public long getSizeBytes(HttpClientConfiguration httpConfig)
      throws CoverArtException
  {
    try
    {
      return coverArtLocation.getSizeInBytes();
    }
    catch (IOException e)
    {
      throw new CoverArtException("Failed to read image", e);
    }
  }

  public ImageFormat getImageFormat()
  {
    return imageFormat;
  }

  @Override
  public CoverArtLocation getCoverArtLocation()
  {
    return coverArtLocation;
  }

  /**
   * A null format passed to the four-argument constructor makes this throw NullPointerException.
   */
  public String getMimeType()
  {
    return imageFormat.getMimeType();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this).append("source", getSource()).toString();
  }
}
