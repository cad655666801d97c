/*
 * Expands a MusicBrainz disc ID into album labels. It first queries releases by disc ID. For each
 * release it builds a label that identifies that release directly, then adds labels from its
 * barcode, from each label-info catalog number, and from any relation whose type has a label
 * provider and whose target is a URI. If no release matches, it queries CD stubs instead, and for
 * each stub builds a stub label plus labels from the stub's barcode and from its title and artist.
 * Lookup failures are logged and produce no labels.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.MutableAlbum;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.LabelProvider;
import com.talvolor.bliss.music.info.LabelProviderLookup;
import com.talvolor.bliss.music.info.common.ExpandableLabel;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.musicbrainz.CdStub;
import com.talvolor.musicbrainz.MusicBrainzDiscId;
import com.talvolor.musicbrainz.Relation;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.query.CdStubQueryBuilders;
import com.talvolor.musicbrainz.query.ReleaseQueryBuilders;
import com.talvolor.musicbrainz.utils.LabelInfoFunctions;
import com.talvolor.util.Option;
import com.talvolor.util.UriUtils;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * I respond to DiscIds.
 */
public class MusicBrainzDiscIdExpandingReleaseLabel extends ExpandableLabel<AlbumInfo> {

    private final MusicBrainzDiscId mbDiscId;
    private static final Logger LOG = Logger.getLogger(MusicBrainzDiscIdExpandingReleaseLabel.class);

    public MusicBrainzDiscIdExpandingReleaseLabel(LabelProviderLookup releaseLabelProviders, MusicBrainzDiscId mbDiscId) {
        super(releaseLabelProviders);
        this.mbDiscId = mbDiscId;
    }

    @Override
    protected Iterable<? extends Label<AlbumInfo>> getExpandedLabels(HttpClientConfiguration httpConfig) {
        try
        {
            return createLabels(httpConfig);
        } catch (IOException e) {
            // An IOException from either MusicBrainz lookup is logged and swallowed here, so the
            // expansion is empty rather than failing the caller.
            LOG.error("Failed to query MusicBrainz for expanded release labels for " + mbDiscId, e);
            return ImmutableList.of();
        }
    }

    private Iterable<Label<AlbumInfo>> createLabels(HttpClientConfiguration httpConfig) throws IOException {
        // copyOf drains the query results so the emptiness test can decide between the release
        // path and the CD-stub fallback.
        ImmutableList<Release> releases = ImmutableList.copyOf(ReleaseQueryBuilders.forDiscId(mbDiscId.getDiscId()).createQuery(httpConfig).execute());
        if (!releases.isEmpty()) {
           return buildLabelsFromRelease(releases);
        } else {
            // The stub query runs only when no release matched the disc ID.
            ImmutableList<CdStub> cdStubs = ImmutableList.copyOf(CdStubQueryBuilders.forDiscId(mbDiscId.getDiscId()).createQuery(httpConfig).execute());
            return Iterables.concat(Iterables.transform(cdStubs, new Function<CdStub, Iterable<Label<AlbumInfo>>>() {
                @Override public Iterable<Label<AlbumInfo>> apply(final CdStub input) {
                    // Per stub, the stub label comes first, then the barcode labels, then labels
                    // for an album described only by the stub's title and artist, which are
                    // wrapped in a MutableAlbum.
                    return ImmutableList.<Label<AlbumInfo>>builder()
                            .add(new MusicBrainzCdStubIdentifyingReleaseLabel(input))
                            .addAll(releaseLabelsForBarcode(input.getBarcode()))
                            .addAll(releaseLabelsForReleaseDescription(ReleaseDescriptions.justAlbum(new MutableAlbum(input.getTitle(), new ArtistImpl(input.getArtist())))))
                            .build();
                }
            }));
        }
    }

    /**
     * Per release, the order is the direct disc-ID label, then barcode labels, catalog-number
     * labels and relation labels. concat flattens these per-release lists in release order.
     */
    private Iterable<Label<AlbumInfo>> buildLabelsFromRelease(ImmutableList<Release> releases) {
        return Iterables.concat(Iterables.transform(releases, new Function<Release, Iterable<Label<AlbumInfo>>>() {
            @Override
            public Iterable<Label<AlbumInfo>> apply(final Release input) {
                return ImmutableList.<Label<AlbumInfo>>builder()
                        .add(new MusicBrainzDiscIdentifyingReleaseLabel(mbDiscId, input))
                        .addAll(releaseLabelsForBarcode(input.getBarcode()))
                        .addAll(releaseLabelsForCatNo(input))
                        .addAll(releaseLabelsForRelations(input))
                        .build();
            }
        }));
    }

    /**
     * Returns labels for every catalog number in the release's label info. A null or empty
     * label-info list gives EMPTY_LIST.
     */
    Iterable<Label<AlbumInfo>> releaseLabelsForCatNo(Release input) {
        if (input.getLabelInfo() != null && !input.getLabelInfo().isEmpty()) {
            // Functions.compose applies CATALOG_NUMBER first, turning each label-info entry into
            // its catalog number. It then passes that string to the String overload, and the
            // resulting label lists are flattened.
            return Iterables.concat(Iterables.transform(input.getLabelInfo(),
                    Functions.compose(
                            new Function<String, Iterable<Label<AlbumInfo>>>() {
                                @Override public Iterable<Label<AlbumInfo>> apply(String input) {
                                    // This call resolves to the String overload of
                                    // releaseLabelsForCatNo, not to this Release method, so there
                                    // is no recursion.
                                    return releaseLabelsForCatNo(input);
                                }
                            },
                            LabelInfoFunctions.CATALOG_NUMBER)));
        }
        return EMPTY_LIST;
    }

    /**
     * Turns the release's relations into labels. It keeps only relations whose type maps to a
     * label provider and whose target is a URI.
     */
    Iterable<Label<AlbumInfo>> releaseLabelsForRelations(Release input) {
        // A release with null relations contributes no labels.
        if (input.getRelations() == null) return EMPTY_LIST;

        return Iterables.transform(
                Iterables.filter(input.getRelations(), new Predicate<Relation>() {
                    @Override public boolean apply(Relation input) {
                        Option<LabelProvider> option = provideReleaseLabel(input.getType());
                        // The transform below calls get() on the same provider lookup and
                        // URI.create on the target, so only relations that pass both checks may
                        // reach it.
                        if (option.populated() && UriUtils.isUri(input.getTarget())) {
                            return true;
                        }
                        return false;
                    }
                }),
                new Function<Relation, Label<AlbumInfo>>() {
                    @Override public Label<AlbumInfo> apply(Relation input) {
                        // The provider is looked up a second time here rather than carried over
                        // from the filter; both lookups use the same relation type. Because the
                        // transform is lazy, this runs only when the labels are iterated.
                        return provideReleaseLabel(input.getType()).get().forIdentifier(URI.create(input.getTarget()));
                    }
                }
        );
    }
}
