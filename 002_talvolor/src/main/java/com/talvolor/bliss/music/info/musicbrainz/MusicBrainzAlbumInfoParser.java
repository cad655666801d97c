/*
 * Maps a MusicBrainz Release onto AlbumInfo properties. createPropXPaths builds a table from
 * property key to post-processor. Each post-processor extracts one value from the release, with
 * the score and HTTP settings captured in closures. customiseAlbumInfo then overwrites the name
 * and artist from the release directly. The table and URL are consumed by the
 * GenericAlbumInfoParser base.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.Properties;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.common.FunctionPostProcessor;
import com.talvolor.bliss.music.info.common.GenericAlbumInfoParser;
import com.talvolor.bliss.music.info.common.ImmutableAlbumInfo;
import com.talvolor.bliss.music.info.common.ImmutableInfo;
import com.talvolor.bliss.music.info.common.OptionalResultFunctionPostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessors;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.musicbrainz.Medium;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.utils.ReleaseFunctions;
import com.talvolor.musicbrainz.utils.Releases;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

class MusicBrainzAlbumInfoParser extends GenericAlbumInfoParser<Release> {

    /**
     * Passes the release id, the requested property and the score, wrapped as
     * MusicBrainzIdResults, to a function, and always returns its result wrapped as some. single
     * and multi only fix the generic output type, as the value itself or an Iterable.
     */
    private static class MbIdPostProcessor<I, O> implements
            PostProcessor<Release, O, I, AlbumInfo> {

        private final Function<MusicBrainzIdResults<I>, O> postProcessor;

        public MbIdPostProcessor(
                Function<MusicBrainzIdResults<I>, O> postProcessor) {
            this.postProcessor = postProcessor;
        }

        private static <T> MbIdPostProcessor<T, T> single(Function<MusicBrainzIdResults<T>, T> postProcessor) {
            return new MbIdPostProcessor<T, T>(postProcessor);
        }

        private static <I, O> MbIdPostProcessor<I, Iterable<O>> multi(Function<MusicBrainzIdResults<I>, Iterable<O>> postProcessor) {
            return new MbIdPostProcessor<I, Iterable<O>>(postProcessor);
        }

        @Override
        public Option<O> execute(final Release input,
                final Property<O> predicate, double score) {
            return Option.some(postProcessor.apply(MusicBrainzIdResults.valueOf(
                    input.getId(), predicate, score)));
        }
    }

    private static final Logger LOG = Logger
            .getLogger(MusicBrainzAlbumInfoParser.class);

    protected final Map<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> createPropXPaths(
            final double score, final HttpClientConfiguration httpConfig) {

        // Guava's ImmutableMap builder rejects duplicate keys when build is called, so each
        // property key may be registered only once across both put chains.
        ImmutableMap.Builder<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> build = ImmutableMap.builder();

        // Cover art uses a lookup keyed by the release id. The remaining entries pull ASIN, title
        // and artist name unchanged, convert the release date into a year, and look up the genre
        // over HTTP from the release group.
        build.put(PostProcessors.newKeyProcessor(PropertyKeys.COVER_ART,
                new PostProcessor<Release, Iterable<CoverArtResult>, Iterable<CoverArtResult>, AlbumInfo>() {
                    @Override
                    public Option<Iterable<CoverArtResult>> execute(final Release album, final Property<Iterable<CoverArtResult>> property,
                            final double score) {

                        // A cover art lookup is attempted only when the release's Cover Art
                        // Archive entry reports a front image; otherwise no value is produced.
                        if (album.getCoverArtArchive().isFront()) {
                            return (Option<Iterable<CoverArtResult>>) Option.some(
                                    (Iterable<CoverArtResult>) new CoverArtArchiveLookupFunction(httpConfig).apply(
                                            MusicBrainzIdResults.valueOf(album.getId(), property, score))
                                    );
                        } else {
                            return Option.none();
                        }
                    }
                })
                )
                .put(
                        MusicBrainzInformationSource.ASIN,
                        OptionalResultFunctionPostProcessor.single(ReleaseFunctions.OPTIONAL_ASIN,
                                Functions.<String> identity()))
                .put(
                        AlbumInfo.NAME,
                        OptionalResultFunctionPostProcessor.single(ReleaseFunctions.OPTIONAL_TITLE,
                                Functions.<String> identity()))
                .put(AlbumInfo.ARTIST_NAME,
                        OptionalResultFunctionPostProcessor.single(ReleaseFunctions.OPTIONAL_ARTIST_NAME,
                                Functions.<String> identity()))
                .put(AlbumInfo.YEAR,
                        OptionalResultFunctionPostProcessor.single(ReleaseFunctions.OPTIONAL_DATE,
                                ParseMusicBrainzDateFromReleaseEvents.INSTANCE))
                .put(AlbumInfo.GENRE,
                        OptionalResultFunctionPostProcessor.single(ReleaseFunctions.OPTIONAL_RELEASE_GROUP,
                                new LookupGenreForRelease(httpConfig))
                        );

        // Each medium is parsed with a fresh MusicBrainzMediumParser that asks only for position
        // and tracks, without post-processing. Iterables.transform returns a lazy view, so parsing
        // happens on each iteration of the result rather than here.
        build.put(PostProcessors.newKeyProcessor(AlbumInfo.MEDIA, (PostProcessor) FunctionPostProcessor.single(new Function<Release, Iterable<MediumInfo>>() {
            @Override
            public Iterable<MediumInfo> apply(final Release release) {
                return Iterables.transform(release.getMediums(),
                        new Function<Medium, MediumInfo>() {
                            @Override
                            public MediumInfo apply(final Medium medium) {
                                return (MediumInfo) new MusicBrainzMediumParser().parse(
                                        medium,
                                        score,
                                        new Property<?>[] {
                                                Properties.noPostProcessing(MediumInfo.POSITION),
                                                Properties.noPostProcessing(MediumInfo.TRACKS) },
                                        httpConfig);
                            }
                        }
                        );
            }
        }))
        );
        return build.build();

    }

    /**
     * The info URL is the release's own URI.
     */
    @Override
    protected URL getUrl(final Release release) throws MalformedURLException {
        return release.getUri().toURL();
    }

    /**
     * The name is always replaced with the release title. The artist name is replaced only when
     * Releases yields one; otherwise the info carrying the updated name is returned as it is.
     */
    @Override
    protected ImmutableInfo<AlbumInfo> customiseAlbumInfo(ImmutableAlbumInfo albumInfo, Release album) {
        final ImmutableInfo<AlbumInfo> latestAlbumInfo = albumInfo.updateProperty(AlbumInfo.NAME, album.getTitle());
        return Releases.getArtistName(album).map(new Option.Function<String, ImmutableInfo<AlbumInfo>>() {
            @Override
            public ImmutableInfo<AlbumInfo> run(String value) {
                return latestAlbumInfo.updateProperty(AlbumInfo.ARTIST_NAME, value);
            }
        }
        ).getOrElse(latestAlbumInfo);
    }
}
