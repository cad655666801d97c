/*
 * Base for locations that are never embedded, so CoverArtUtils.getSourceDescription names them by
 * file name. Two instances of different concrete subclasses compare equal when their identifiers
 * are equal.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Default implementation with {@link #equals(Object)}, {@link #hashCode()} and
 * {@link #toString()} built from {@link #getIdentifier()}.
 */
public abstract class DefaultCoverArtLocation extends
    AbstractCoverArtLocation
{
  @Override
  public String toString()
  {
    return getIdentifier().toString();
  }

  @Override
  public boolean equals(Object obj)
  {
    // A null argument fails the instanceof test and gives false. Any DefaultCoverArtLocation
    // subclass can be equal to another, regardless of concrete class.
    if (!(obj instanceof DefaultCoverArtLocation))
      return false;

    DefaultCoverArtLocation compare = (DefaultCoverArtLocation)obj;
    return new EqualsBuilder().append(getIdentifier(), compare.getIdentifier())
        .isEquals();
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder().append(getIdentifier()).toHashCode();
  }

  /**
   * Propagates the IOException that imageFormat() may throw.
   */
  public String getMimeType() throws IOException
  {
    return imageFormat().getMimeType();
  }

  @Override
  public boolean isEmbedded()
  {
    return false;
  }
}
