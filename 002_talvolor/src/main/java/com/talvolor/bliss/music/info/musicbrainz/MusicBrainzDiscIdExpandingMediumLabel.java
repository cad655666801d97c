/*
 * Expands a MusicBrainz disc ID into medium labels by querying MusicBrainz when expanded labels
 * are requested. Releases matching the disc ID are tried first, and each one becomes a label that
 * reads the medium from that release. A second lookup for CD stubs with the same disc ID runs only
 * when no release matches, and each stub becomes one label. A failed lookup is logged and yields
 * an empty list instead of an exception.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.LabelProviderLookup;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.common.ExpandableLabel;
import com.talvolor.musicbrainz.CdStub;
import com.talvolor.musicbrainz.MusicBrainzDiscId;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.query.CdStubQueryBuilders;
import com.talvolor.musicbrainz.query.ReleaseQueryBuilders;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MusicBrainzDiscIdExpandingMediumLabel extends ExpandableLabel<MediumInfo> {

    private final MusicBrainzDiscId mbDiscId;
    private static final Logger LOG = Logger.getLogger(MusicBrainzDiscIdExpandingMediumLabel.class);

    public MusicBrainzDiscIdExpandingMediumLabel(LabelProviderLookup releaseLabelProviders, MusicBrainzDiscId mbDiscId) {
        super(releaseLabelProviders);
        this.mbDiscId = mbDiscId;
    }

    @Override protected Iterable<? extends Label<MediumInfo>> getExpandedLabels(HttpClientConfiguration httpConfig) {
        try
        {
            return createLabels(httpConfig);
        } catch (IOException e) {
            // An IOException from either lookup ends up here, so callers see an empty expansion
            // rather than a failure. The disc ID is included in the log message.
            LOG.error("Failed to query MusicBrainz for expanded release labels for " + mbDiscId, e);
            return ImmutableList.of();
        }

    }

    private Iterable<Label<MediumInfo>> createLabels(HttpClientConfiguration httpConfig) throws IOException {
        // copyOf drains the query results into a list, so the emptiness check below can choose
        // between the release path and the stub fallback.
        ImmutableList<Release> releases = ImmutableList.copyOf(ReleaseQueryBuilders.forDiscId(mbDiscId.getDiscId()).createQuery(httpConfig).execute());
        if (!releases.isEmpty()) {
            // Each release maps to a one-element list and concat flattens these, giving one label
            // per release in query order.
            return Iterables.concat(Iterables.transform(releases, new Function<Release, Iterable<Label<MediumInfo>>>() {
                @Override public Iterable<Label<MediumInfo>> apply(Release input) {
                    return ImmutableList.<Label<MediumInfo>>of(new MusicBrainzDiscIdentifyingMediumLabelUsingRelease(mbDiscId, input));
                }
            }));
        } else {
            // Reached only when the release lookup returned nothing; if the stub lookup is also
            // empty, the result is an empty label list.
            ImmutableList<CdStub> cdStubs = ImmutableList.copyOf(CdStubQueryBuilders.forDiscId(mbDiscId.getDiscId()).createQuery(httpConfig).execute());
            return Iterables.concat(Iterables.transform(cdStubs, new Function<CdStub, Iterable<Label<MediumInfo>>>() {
                @Override public Iterable<Label<MediumInfo>> apply(CdStub input) {
                    return ImmutableList.<Label<MediumInfo>>of(new MusicBrainzDiscIdentifyingMediumLabelUsingCdStub(input));
                }
            }));
        }
    }

}
