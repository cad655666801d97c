/*
 * Base for web cover-art lookup strategies, giving a name from the simple class name and the order
 * 127. It also provides static logging helpers. One of them counts recent lookups per
 * album-by-artist string in a static cache that is shared by every strategy and thread, and logs
 * the current stack when one album is looked up repeatedly.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.util.LangUtils;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;
import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class DefaultWebLookupStrategy implements
    WebCoverArtLookupStrategy, Serializable
{

  @Override
  public String getName()
  {
    return this.getClass().getSimpleName();
  }

  /**
   * 127 is the largest value a byte can hold.
   */
  public byte getOrder()
  {
    return 127;
  }

  /**
   * Each entry expires 10 seconds after its last write. Because every lookup rewrites the entry,
   * the count keeps growing while lookups arrive less than 10 seconds apart. For example, lookups
   * at 0, 5, 9 and 14 seconds count 1, 2, 3 and 4, while a gap longer than 10 seconds restarts the
   * count at 1.
   */
  private static Cache<String, Integer> recentCalls = CacheBuilder.newBuilder()
      .expireAfterWrite(10, TimeUnit.SECONDS).build();

  public static void traceLookingUpReleaseDescription(final Logger log,
      ReleaseDescription releaseDesc)
  {
    if (log.isDebugEnabled())
    {
      log.debug("Looking up for " + releaseDescriptionToString(releaseDesc));
    }
    // The counting runs only when the description has an album; track-only descriptions are not
    // counted.
    releaseDesc.getAlbum().forEach(new ParameterisedRunnable<Album>()
    {

      @Override
      public void run(Album param)
      {
        String albumByArtistString = ModelUtils.getAlbumByArtistString(param);
        Integer calls = recentCalls.getIfPresent(albumByArtistString);
        Integer newCalls = null;
        if (calls == null)
        {
          newCalls = 1;
        }
        else
        {
          newCalls = calls + 1;
        }
        // The warning starts at the fourth lookup within the window. It is emitted only when debug
        // logging is enabled, even though it is logged at warn level.
        if (newCalls > 3 && log.isDebugEnabled())
        {
          log.warn("Looked up " + albumByArtistString + " " + newCalls
              + " times in the last 10 seconds");
          StringWriter writer = new StringWriter();
          // The stack trace shows which caller is repeating the lookup.
          LangUtils.writeStackTrace(Thread.currentThread().getStackTrace(), writer);
          log.warn("Current stack:\n" + writer.toString());
        }
        recentCalls.put(albumByArtistString, newCalls);
      }
    });
  }

  /**
   * Uses the album-by-artist string when an album is present, otherwise the comma-joined tracks.
   * The join is computed before getOrElse, even when the album is present.
   */
  protected static String releaseDescriptionToString(
      ReleaseDescription releaseDesc)
  {
    return releaseDesc.getAlbum()
        .map(new Option.Function<Album, String>()
    {
      @Override
      public String run(Album contained)
      {
        return ModelUtils.getAlbumByArtistString(contained);
      }
    })
    .getOrElse(Joiner.on(",").join(releaseDesc.getTracks()));
  }
}
