/*
 * Maps a MusicBrainz CD stub onto AlbumInfo. Only the album name and artist name are filled, each
 * taken unchanged from the stub's optional title and artist name. The info URL is the stub's own
 * URI. The property table feeds the GenericAlbumInfoParser base in the same way as for full
 * releases, which also map cover art, ASIN, year, genre and media.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.common.GenericAlbumInfoParser;
import com.talvolor.bliss.music.info.common.OptionalResultFunctionPostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessor;
import com.talvolor.musicbrainz.CdStub;
import com.talvolor.musicbrainz.utils.CdStubFunctions;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

class MusicBrainzCdStubAlbumInfoParser extends GenericAlbumInfoParser<CdStub> {

    private static final Logger LOG = Logger
            .getLogger(MusicBrainzCdStubAlbumInfoParser.class);

    protected final Map<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> createPropXPaths(
            final double score, final HttpClientConfiguration httpConfig) {

        // Guava's builder rejects duplicate keys on build, so each property key may be mapped
        // once.
        ImmutableMap.Builder<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> build = ImmutableMap.builder();

        build.put(
                        AlbumInfo.NAME,
                        OptionalResultFunctionPostProcessor.single(CdStubFunctions.OPTIONAL_TITLE,
                                Functions.<String> identity()))
                .put(AlbumInfo.ARTIST_NAME,
                        OptionalResultFunctionPostProcessor.single(CdStubFunctions.OPTIONAL_ARTIST_NAME,
                                Functions.<String> identity()));

        return build.build();
    }

    @Override
    protected URL getUrl(final CdStub cdStub) throws MalformedURLException {
        return cdStub.getUri().toURL();
    }
}
