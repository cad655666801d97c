/*
 * Expands a MusicBrainz release MBID into further album-info labels. The release is fetched once
 * with its recordings, release group and artists, then turned into an identifying label plus
 * labels derived from its barcode, catalog numbers, URL relations and its release group's
 * relations. getExpandedLabels is the entry point and createLabels does the fetch and assembly.
 * Each helper contributes one group of labels, and the two relation sources share anyRelations. A
 * failed release fetch gives an empty result, while a failed release-group fetch only drops that
 * group's labels.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.LabelProvider;
import com.talvolor.bliss.music.info.LabelProviderLookup;
import com.talvolor.bliss.music.info.common.ExpandableLabel;
import com.talvolor.musicbrainz.Relation;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.ReleaseGroup;
import com.talvolor.musicbrainz.query.ReleaseGroupLookupBuilder;
import com.talvolor.musicbrainz.query.ReleaseLookupBuilder;
import com.talvolor.musicbrainz.utils.LabelInfoFunctions;
import com.talvolor.util.Option;
import com.talvolor.util.UriUtils;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class MusicBrainzReleaseMbIdExpandingReleaseLabel extends ExpandableLabel<AlbumInfo>
{
   /**
    * Shared empty result for a release with no label info or a null relation list.
    */
   private static final ImmutableList<Label<AlbumInfo>> EMPTY_LIST = ImmutableList.of();
   private final String releaseMbId;
   private static final Logger LOG = Logger.getLogger(MusicBrainzReleaseMbIdExpandingReleaseLabel.class);

   public MusicBrainzReleaseMbIdExpandingReleaseLabel(LabelProviderLookup releaseLabelProviders, String releaseMbId)
   {
      super(releaseLabelProviders);
      this.releaseMbId = releaseMbId;
   }

   /**
    * An IOException from the release fetch is logged with the MBID and becomes an empty result, so
    * callers of the expansion never see it.
    */
   protected Iterable<? extends Label<AlbumInfo>> getExpandedLabels(final HttpClientConfiguration httpConfig)
   {
      try
      {
         return createLabels(httpConfig);
      }
      catch(IOException e)
      {
         LOG.error("Failed to query MusicBrainz for expanded release labels for " + releaseMbId, e);
         return ImmutableList.of();
      }
   }

   private Iterable<Label<AlbumInfo>> createLabels(final HttpClientConfiguration httpConfig) throws IOException
   {
      // Only one release lookup is made; the release group requested here supplies the id that
      // releaseLabelsForReleaseGroupRelations looks up.
      Option<Release> release = ReleaseLookupBuilder.forMbid(releaseMbId).includeRecordings().includeReleaseGroups().
          includeArtists().createLookup(httpConfig).execute();
      // A lookup that finds no release maps to an empty list. Building the ImmutableList copies
      // each lazy helper result, so the release-group lookup and provider calls run here once, not
      // on every iteration of the labels.
      Iterable<Label<AlbumInfo>> labels = release.map(new Option.Function<Release, Iterable<Label<AlbumInfo>>>()
      {
         public Iterable<Label<AlbumInfo>> run(final Release contained)
         {
            // The builder order sets the label order: the identifying label always comes first,
            // then the barcode, catalog-number, release-relation and release-group-relation
            // labels.
            return ImmutableList.<Label<AlbumInfo>>builder()
                           .add(new MusicBrainzReleaseIdentifyingReleaseLabel(contained))
                           .addAll(releaseLabelsForBarcode(contained.getBarcode()))
                           .addAll(releaseLabelsForCatNo(contained))
                           .addAll(releaseLabelsForRelations(contained))
                           .addAll(releaseLabelsForReleaseGroupRelations(contained, httpConfig))
                           .build();
         }
      }).getOrElse(ImmutableList.<Label<AlbumInfo>>of());
      if (LOG.isDebugEnabled())
      {
         LOG.debug("Returning: " + Joiner.on(",").join(labels) + " for " + this.toString());
      }
      return labels;
   }

   private Iterable<Label<AlbumInfo>> releaseLabelsForCatNo(Release release)
   {
      // Each label-info entry is mapped by CATALOG_NUMBER to a catalog number, and that number to
      // its own labels, and the results are concatenated in entry order. For example, entries
      // yielding one and two labels give three labels. Null or empty label info yields none.
      return release.getLabelInfo() == null || release.getLabelInfo().isEmpty() ? EMPTY_LIST :
          Iterables.concat(Iterables.transform(release.getLabelInfo(),
                          Functions.compose(
                              new Function<String, Iterable<Label<AlbumInfo>>>()
                              {
                                 public Iterable<Label<AlbumInfo>> apply(String catNo)
                                 {
                                    return releaseLabelsForCatNo(catNo);
                                 }
                              }, LabelInfoFunctions.CATALOG_NUMBER
                          )));
   }

   private Iterable<Label<AlbumInfo>> releaseLabelsForRelations(Release release)
   {
      return anyRelations(release.getRelations(), Predicates.<Relation>alwaysTrue());
   }

   private Iterable<Label<AlbumInfo>> releaseLabelsForReleaseGroupRelations(final Release release,
                                                                            final HttpClientConfiguration httpConfig)
   {
      // A failed lookup is caught here, so it removes only the release-group labels and not those
      // already gathered from the release.
      Option<ReleaseGroup> fullReleaseGroup;
      try
      {
         fullReleaseGroup = ReleaseGroupLookupBuilder.forMbid(release.getReleaseGroup().getId()).
             includeUrlRels().createLookup(httpConfig).execute();
      }
      catch (IOException e)
      {
         LOG.error("Failed to lookup release group " + release.getReleaseGroup().getId(), e);
         fullReleaseGroup = Option.none();
      }

      return fullReleaseGroup.map(new Option.Function<ReleaseGroup, Iterable<Label<AlbumInfo>>>()
      {
         public Iterable<Label<AlbumInfo>> run(final ReleaseGroup contained)
         {
            // Release-group relations of type discogs are excluded, and all other types go on to
            // the checks in anyRelations.
            return anyRelations(contained.getRelations(), new Predicate<Relation>()
            {
               public boolean apply(final Relation relation)
               {
                  return !relation.getType().equals("discogs");
               }
            });
         }
      }).getOrElse(ImmutableList.<Label<AlbumInfo>>of());
   }

   private Iterable<Label<AlbumInfo>> anyRelations(List<Relation> relations,
                                                   Predicate<? super Relation> relationFilter)
   {
      // A relation is kept only when a provider exists for its type, its target is a URI, and
      // relationFilter accepts it. Predicates.and checks them in that order and stops at the first
      // false. Each kept relation becomes that provider's label for the target URI.
      return relations == null ? EMPTY_LIST :
          Iterables.transform(
              Iterables.filter(relations,
                               Predicates.<Relation>and(
                               new Predicate<Relation>()
                               {
                                  public boolean apply(final Relation relation)
                                  {
                                     Option<LabelProvider> provideReleaseLabel = provideReleaseLabel(relation.getType());
                                     return provideReleaseLabel.populated() && UriUtils.isUri(relation.getTarget());
                                  }
                               },
                               relationFilter
                               ))
              , new Function<Relation, Label<AlbumInfo>>()
              {
                 public Label<AlbumInfo> apply(final Relation relation)
                 {
                    // get() and URI.create rely on the filter above having found a provider for
                    // this type and accepted the target as a URI.
                    LabelProvider labelProvider = provideReleaseLabel(relation.getType()).get();
                    return labelProvider.forIdentifier(URI.create(relation.getTarget()));
                 }
              }
          );
   }

   public String toString()
   {
      // Renders the short class name with the MBID, as shown in the debug message in createLabels.
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(releaseMbId).toString();
   }
}
