/*
 * Labels a medium by a MusicBrainz CD stub. retrieve runs the query through the shared
 * MusicBrainzDiscIdentifyingReleaseLabel.execute helper, whose callback parses the stored stub
 * into one MediumInfo using the query's properties and HTTP configuration.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.musicbrainz.CdStub;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

public class MusicBrainzDiscIdentifyingMediumLabelUsingCdStub implements Label<MediumInfo> {

    private final CdStub cdStub;

    public MusicBrainzDiscIdentifyingMediumLabelUsingCdStub(CdStub cdStub) {
        this.cdStub = cdStub;
    }

    @Override
    public Iterable<MediumInfo> retrieve(InfoQuery<MediumInfo> query, final HttpClientConfiguration httpConfig) {
        return MusicBrainzDiscIdentifyingReleaseLabel.execute(query, httpConfig, new Function<QueryParams, Iterable<MediumInfo>>() {
            public Iterable<MediumInfo> apply(QueryParams qp) {
                // A new parser is created on each call with a fixed score of 1, so no parser state
                // carries over between retrievals.
                return ImmutableList.of(
                    new MusicBrainzCdStubParser().parse(cdStub, 1, qp.props, qp.httpConfig)
                );
            }
        });
    }
}
