/*
 * Retrieves AlbumInfo for one release description by handing the given query a source of
 * MusicBrainz tag-based queries. retrieve builds an UnfilteredQuerySource whose supplier creates a
 * new MusicBrainz context on each call. Its query function builds DEFINITE-certainty tag-based
 * query suppliers for the release.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.bliss.music.info.common.UnfilteredQuerySource;
import com.talvolor.google.collections.Functions;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MusicBrainzTagsIdentifyingReleaseLabel implements Label<AlbumInfo>
{
   private final ReleaseDescription release;

   public MusicBrainzTagsIdentifyingReleaseLabel(ReleaseDescription release)
   {
      this.release =  release;
   }

   public Iterable<AlbumInfo> retrieve(final InfoQuery<AlbumInfo> query, HttpClientConfiguration httpConfig)
   {
      return query.execute(
          new UnfilteredQuerySource<AlbumInfo, MusicBrainzQueryContext>(
              new Supplier<MusicBrainzQueryContext>()
              {
                 public MusicBrainzQueryContext get()
                 {
                    return XmlHttpQueryContexts.newMusicBrainzContext();
                 }
              }, httpConfig,
              new Function<QueryParams, List<? extends XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>>()
              {
                 public List<? extends XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> apply(final QueryParams params)
                 {
                    // Each supplier from createTagBasedQuerySuppliers is invoked through
                    // supplierGet and the results are concatenated. copyOf evaluates all of them
                    // when the function is applied, using the params' properties and HTTP
                    // configuration rather than retrieve's httpConfig.
                    return ImmutableList.copyOf(Iterables.concat(
                        Iterables.transform(MonolithicQueryMusicBrainzAlbumSelectSet.createTagBasedQuerySuppliers(
                            release, params.props, params.httpConfig, QueryCertainty.DEFINITE),
                                  Functions.<MusicBrainzQuery<AlbumInfo>>supplierGet()
                    )));
                 }
              }
          )
      );
   }

   public String toString()
   {
      // Prints the short class name with the release description.
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(release).toString();
   }
}
