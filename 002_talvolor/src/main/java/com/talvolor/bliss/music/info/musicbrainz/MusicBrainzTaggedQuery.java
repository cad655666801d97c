/*
 * Runs one MusicBrainz release search by album name and turns the new matches into AlbumInfo
 * results. execute first drops releases whose ids the shared MusicBrainzQueryContext already
 * holds, then records the rest there, so later queries sharing the context skip them. Each
 * remaining release is fetched in full, the caller's filter is applied, and the survivors are
 * converted with this query's score and properties. forProperties makes a copy that differs only
 * in its properties.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.TaggedQuery;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.query.AlbumNameReleaseQuery;
import com.talvolor.musicbrainz.query.ReleaseLookupBuilder;
import com.talvolor.util.Option;
import com.talvolor.util.OptionFunctions;
import com.talvolor.util.OptionPredicates;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class MusicBrainzTaggedQuery
    extends TaggedQuery<MusicBrainzQueryContext, AlbumInfo>
    implements MusicBrainzQuery<AlbumInfo>
{
   private static final Logger LOG = Logger.getLogger(MusicBrainzTaggedQuery.class);
   private final AlbumNameReleaseQuery queryUri;
   private final int order;
   private final Predicate<Release> filter;

   public MusicBrainzTaggedQuery(
       final AlbumNameReleaseQuery queryUri,
       String encodedAlbumName,
       double expectedScore,
       int order,
       final Predicate<Release> filter,
       final HttpClientConfiguration httpConfig)
   {
      // With no extra properties, an empty array is passed rather than null.
      this(new Property[0], queryUri, encodedAlbumName, expectedScore, order, filter, httpConfig);
   }

   public MusicBrainzTaggedQuery(
       final Property<?>[] props,
       final AlbumNameReleaseQuery queryUri,
       final String encodedAlbumName,
       final double expectedScore,
       final int order,
       final Predicate<Release> filter,
       final HttpClientConfiguration httpConfig)
   {
      super(props, encodedAlbumName, expectedScore, httpConfig);
      this.filter = filter;
      this.queryUri = queryUri;
      this.order = order;
   }

   public XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> forProperties(final Property<?>[] props)
   {
      return new MusicBrainzTaggedQuery(props, queryUri, albumNameUsedForQuery(), getScore(), order, filter, httpConfig());
   }

   public Iterable<AlbumInfo> execute(final MusicBrainzQueryContext context)
       throws IOException, InformationSourceException
   {
      if (LOG.isDebugEnabled())
      {
         LOG.debug("Performing tagged query: " + queryUri.toString());
      }
      // The queried ids are copied into an array before context.queried runs, so iterating
      // releases again later is not affected by the ids recorded just after.
      Iterable<Release> releases = Iterables.filter(queryUri.execute(),
          Predicates.not(
          MusicBrainzReleasePredicates.withId(Iterables.toArray(context.queriedReleases(), String.class))));
      // Iterables.toArray iterates the filtered search results now, so the context is updated
      // before any full lookup, even if the returned iterable is never used.
      context.queried(Iterables.toArray(releases, Release.class));
      // Inside out, the steps fetch each release in full by MBID, drop empty lookups, unwrap, then
      // apply filter to the full data. These are lazy views, so the lookups run only as the caller
      // iterates, and again on each iteration.
      Iterable<Release> fullReleaseInfo = Iterables.filter(
          Iterables.transform(
              Iterables.filter(
                  Iterables.transform(
                      releases,
                      new Function<Release, Option<Release>>()
                      {
                         public Option<Release> apply(Release release)
                         {
                            try
                            {
                               return ReleaseLookupBuilder.forMbid(release.getId())
                                   .createLookup(httpConfig()).execute();
                            }
                            catch (IOException e)
                            {
                               // A failed lookup becomes none and is dropped, so it skips only
                               // that release.
                               LOG.error("Failed to lookup full release info for " + release.getId(), e);
                               return Option.none();
                            }
                         }
                      }),
                  OptionPredicates.EXTANT),
              OptionFunctions.<Release>get()),
              this.filter);

      
      return Iterables.transform(fullReleaseInfo,
          MusicBrainzReleaseFunctions.toAlbumInfo(getScore(), getProps(), httpConfig()));
   }

   public String toString()
   {
      return queryUri.toString();
   }

   /**
    * Equality and hashCode use only queryUri, so queries that differ in order, filter, score or
    * properties compare equal.
    */
   public boolean equals(Object obj)
   {
      if (!(obj instanceof MusicBrainzTaggedQuery))
      {
         return false;
      }
      MusicBrainzTaggedQuery compare = (MusicBrainzTaggedQuery) obj;
      return queryUri.equals(compare.queryUri);
   }

   public int hashCode()
   {
      return queryUri.hashCode();
   }

   /**
    * @deprecated to delete
    */
   public GetMethod getMethod()
   {
      throw new UnsupportedOperationException("to delete");
   }


   public int getOrder()
   {
      return order;
   }
}
