/*
 * Turns a MusicBrainz Medium into medium info by giving the generic parser a map from property key
 * to post-processor. Position comes from an optional-result processor over
 * MediumFunctions.OPTIONAL_POSITION. Tracks come from mapping each track through
 * MusicBrainzTrackInfoParser with the same score and HTTP configuration that were passed to
 * createPropXPaths.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.Properties;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.TrackInfo;
import com.talvolor.bliss.music.info.common.GenericMediumInfoParser;
import com.talvolor.bliss.music.info.common.PostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessors;
import com.talvolor.musicbrainz.Medium;
import com.talvolor.musicbrainz.Track;
import com.talvolor.musicbrainz.utils.MediumFunctions;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Map;

public class MusicBrainzMediumParser extends GenericMediumInfoParser<Medium> {

	/**
	 * The raw PostProcessor cast is what needs the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Map<PropertyKey<?>, PostProcessor<?, ?, ?, ?>> createPropXPaths(final double score, final HttpClientConfiguration httpConfig) {
		// The map is immutable, and Guava's builder throws on build if the same key is put twice,
		// so each property key may appear only once.
		return ImmutableMap.<PropertyKey<?>, PostProcessor<?, ?, ?, ?>>builder()

				.put(PostProcessors.newKeyProcessor(MediumInfo.POSITION,
						(PostProcessor)
								optionalResultPostProcessor(MediumFunctions.OPTIONAL_POSITION)))

				.put(PostProcessors.newKeyProcessor(MediumInfo.TRACKS,
						newFunctionPostProcessor(new Function<Medium, Iterable<TrackInfo>>() {
							@Override
							public Iterable<TrackInfo> apply(final Medium input) {
								// Iterables.transform returns a lazy view, so the tracks are
								// parsed again each time the result is iterated.
								return Iterables.transform(input.getTracks(), trackInfoForTrack(score, httpConfig));
							}
						})))

				.build();
	}

	/**
	 * Each track is parsed by a new parser with only title, number and artist requested, none of
	 * them post-processed, and the medium's score is carried over unchanged.
	 */
	static final Function<Track, TrackInfo> trackInfoForTrack(final double score,
	                                                          final HttpClientConfiguration httpConfig) {
		return new Function<Track, TrackInfo>() {
			@Override
			public TrackInfo apply(final Track input) {
				return (TrackInfo) new MusicBrainzTrackInfoParser()
						.parse(input, score,
								new Property[]{
										Properties.noPostProcessing(TrackInfo.TITLE),
										Properties.noPostProcessing(TrackInfo.NUMBER),
										Properties.noPostProcessing(TrackInfo.ARTIST)
								}, httpConfig);
			}
		};
	}

}
