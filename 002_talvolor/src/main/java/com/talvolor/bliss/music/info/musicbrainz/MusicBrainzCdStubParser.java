/*
 * Parses a MusicBrainz CD stub into medium information by giving the generic parser a single
 * property mapping, for the medium's tracks. The tracks come from the stub's own track list. Each
 * is converted by the same track function the release-based medium parser uses, so stub tracks and
 * release tracks become track entries the same way.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.TrackInfo;
import com.talvolor.bliss.music.info.common.GenericMediumInfoParser;
import com.talvolor.bliss.music.info.common.PostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessors;
import com.talvolor.musicbrainz.CdStub;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Map;

public class MusicBrainzCdStubParser extends GenericMediumInfoParser<CdStub> {
    @Override
    protected Map<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> createPropXPaths(final double score, final HttpClientConfiguration httpConfig) {
        // The map holds only the TRACKS key, so no other medium property has a processor from this
        // parser.
        return ImmutableMap.<PropertyKey<?>, PostProcessor<?, ?, ?, ?>>builder()
                .put(PostProcessors.newKeyProcessor(MediumInfo.TRACKS,
                        newFunctionPostProcessor(
                                new Function<CdStub, Iterable<TrackInfo>>() {
                                    @Override
                                    public Iterable<TrackInfo> apply(CdStub mediumutionContext) {
                                        // Iterables.transform is lazy, so each track is converted
                                        // only when the result is iterated. The conversion uses
                                        // the score and HTTP configuration captured from the
                                        // enclosing createPropXPaths call.
                                        return Iterables.transform(mediumutionContext.getTracks(), MusicBrainzMediumParser.trackInfoForTrack(score, httpConfig));
                                    }
                                })))
                .build();
    }

}
