/*
 * Labels one medium of a MusicBrainz release, chosen by disc ID. retrieve routes the query through
 * MusicBrainzDiscIdentifyingReleaseLabel.execute. Its callback finds the medium in the stored
 * release that matches the stored disc ID and parses it into one MediumInfo with score 1.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.musicbrainz.MusicBrainzDiscId;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.utils.Mediums;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

public class MusicBrainzDiscIdentifyingMediumLabelUsingRelease implements Label<MediumInfo> {

    /**
     * Both fields are used together: the release supplies the media, and the disc ID selects which
     * one this label describes.
     */
    private final MusicBrainzDiscId mbDiscId;
    private final Release release;

    public MusicBrainzDiscIdentifyingMediumLabelUsingRelease(MusicBrainzDiscId mbDiscId, Release release) {
        this.mbDiscId = mbDiscId;
        this.release = release;
    }

    @Override public Iterable<MediumInfo> retrieve(InfoQuery<MediumInfo> query, final HttpClientConfiguration httpConfig) {
        return MusicBrainzDiscIdentifyingReleaseLabel.execute(query, httpConfig, new Function<QueryParams, Iterable<MediumInfo>>() {
            public Iterable<MediumInfo> apply(QueryParams qp) {
                return ImmutableList.of(
                        new MusicBrainzMediumParser().parse(Mediums.findIn(release, mbDiscId), 1, qp.props, qp.httpConfig)
                );
            }
        });
    }
}
