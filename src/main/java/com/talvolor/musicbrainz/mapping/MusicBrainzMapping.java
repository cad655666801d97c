/*
 * Turns a MusicBrainz release or track into a map from tags to string values. Each of the two
 * static lists holds functions that read one optional field of the input and yield at most one
 * tag/value pair. The matching attributes method applies every function in list order and puts
 * each pair that is present into a new HashMap built for that call. A field that is absent leaves
 * its tag out of the result instead of storing an empty value.
 */
package com.talvolor.musicbrainz.mapping;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.musicbrainz.ArtistCredit;
import com.talvolor.musicbrainz.NameCredit;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.Track;
import com.talvolor.musicbrainz.utils.ArtistCreditFunctions;
import com.talvolor.musicbrainz.utils.NameCreditFunctions;
import com.talvolor.musicbrainz.utils.ReleaseFunctions;
import com.talvolor.musicbrainz.utils.TrackFunctions;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.util.ParameterisedRunnable;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.log4j.Logger;

public class MusicBrainzMapping {
    private static final Logger LOG = Logger.getLogger(MusicBrainzMapping.class);

	/**
	 * Album rules: the release title becomes ALBUM_NAME, and the name from the release's artist
	 * credit becomes ARTIST.
	 */
	private static final Iterable<? extends Function<Release, Option<Tuple<Tag, String>>>> ALBUM_ATTRIBUTE_MAPPING = ImmutableList.of(
			new Function<Release, Option<Tuple<Tag, String>>>() {
				@Override
				public Option<Tuple<Tag, String>> apply(Release release) {
					return ReleaseFunctions.OPTIONAL_TITLE.apply(release).map(new Option.Function<String, Tuple<Tag,String>>() {
						@Override
						public Tuple<Tag, String> run(String contained) {
							return new Tuple<Tag, String>(CommonTags.ALBUM_NAME, contained);
						}
					});
				}
			},
			new Function<Release, Option<Tuple<Tag, String>>>() {
				@Override
				public Option<Tuple<Tag, String>> apply(Release release) {
					return 
					ReleaseFunctions.OPTIONAL_ARTIST_CREDIT.apply(release).map(new Option.Function<ArtistCredit, Option<Tuple<Tag,String>>>() {
						@Override
						public Option<Tuple<Tag, String>> run(ArtistCredit contained) {
							// Only the first name credit is read. For a credit with two names,
							// only the first name becomes ARTIST and the second is dropped.
							return Options.headOrNone(ArtistCreditFunctions.NAME_CREDITS.apply(contained)).map(new Option.Function<NameCredit, Option<Tuple<Tag,String>>>(){
								@Override
								public Option<Tuple<Tag, String>> run(
										NameCredit contained) {
									return NameCreditFunctions.OPTIONAL_NAME.apply(contained).map(new Option.Function<String, Option<Tuple<Tag,String>>>(){
									 @Override
									public Option<Tuple<Tag, String>> run(
											String contained) {
										 return Option.some(new Tuple<Tag, String>(CommonTags.ARTIST, contained));
									}}).getOrElse(Option.<Tuple<Tag, String>>none());
								}
							}).getOrElse(Option.<Tuple<Tag, String>>none());
						}
					}).getOrElse(Option.<Tuple<Tag, String>>none());
				}
			}
	);
	/**
	 * Track rules: the title becomes TRACK_NAME and the position becomes TRACK_NUMBER, kept as the
	 * string the track supplies rather than parsed as a number.
	 */
	private static final Iterable<? extends Function<Track, Option<Tuple<Tag, String>>>> TRACK_ATTRIBUTE_MAPPING = ImmutableList.of(
			new Function<Track, Option<Tuple<Tag, String>>>() {
				@Override
				public Option<Tuple<Tag, String>> apply(Track track) {
					return
					TrackFunctions.OPTIONAL_TITLE.apply(track).map(new Option.Function<String, Tuple<Tag,String>>() {
						@Override
						public Tuple<Tag, String> run(String contained) {
							return new Tuple<Tag, String>(CommonTags.TRACK_NAME, contained);
						}
					});
				}
			},
			new Function<Track, Option<Tuple<Tag, String>>>() {
				@Override
				public Option<Tuple<Tag, String>> apply(Track track) {
					return TrackFunctions.OPTIONAL_POSITION.apply(track).map(new Option.Function<String, Tuple<Tag,String>>() {
						@Override
						public Tuple<Tag, String> run(String contained) {
							return new Tuple<Tag, String>(CommonTags.TRACK_NUMBER, contained);
						}
					});
				}
			}
	);
	
	/**
	 * The result has zero to two entries. A release with a title but no artist credit yields only
	 * ALBUM_NAME.
	 */
	public static Map<Tag, String> attributes(final Release release) {
		final Map<Tag, String> returnMap = Maps.newHashMap();
		for(Function<Release, Option<Tuple<Tag, String>>> function : ALBUM_ATTRIBUTE_MAPPING) {
			Option<Tuple<Tag, String>> mappedEntry =  function.apply(release);
			// The body runs only when the option holds a pair. Each rule writes a different tag,
			// so no rule overwrites another.
			mappedEntry.forEach(new ParameterisedRunnable<Tuple<Tag, String>>() {
				@Override
				public void run(Tuple<Tag, String> mappedEntry) {
					returnMap.put(mappedEntry.a, mappedEntry.b);
				}
			});
		}
		return returnMap;
	}
	
	/**
	 * Works like the release version, but over the track rules. A track with only a position
	 * yields one TRACK_NUMBER entry.
	 */
	public static Map<Tag, String> attributes(final Track track) {
		final Map<Tag, String> returnMap = Maps.newHashMap();
		for(Function<Track, Option<Tuple<Tag, String>>> function : TRACK_ATTRIBUTE_MAPPING) {
			Option<Tuple<Tag, String>> mappedEntry =  function.apply(track);
			mappedEntry.forEach(new ParameterisedRunnable<Tuple<Tag, String>>() {
				@Override
				public void run(Tuple<Tag, String> mappedEntry) {
					returnMap.put(mappedEntry.a, mappedEntry.b);					
				}
			});
		}
		return returnMap;
	}
}
