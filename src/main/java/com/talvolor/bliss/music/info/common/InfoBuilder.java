package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.TrackInfo;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Builder helpers that assemble immutable album, medium and track infos from a set of {@link InfoProperty InfoProperties}
 * and {@link PropertyGenerator PropertyGenerators}.
 */
public class InfoBuilder {
    /**
     * The score used for info objects that are not albums
     */
    private static final double DEFAULT_NON_ALBUM_SCORE = -1;

    /**
     * A struct-like goodie bucket that stores properties to be assigned to a copied Info
     * @param <T> The type of the property
     */
    public static class InfoProperty<T> {
        /** The property key that grants access to the assigned field */
        private final PropertyKey<T> key;
        /** The new value of this property */
        private final T value;

        /**
         * Constructs a new InfoProperty on top of a pre-existing pairing of key and value
         * @param key The property key that grants access to the assigned field
         * @param value The new value of this property
         */
        public InfoProperty(PropertyKey<T> key, T value) {
            // No null checks are made here. A null key fails later, when newInfo or a generator
            // loop passes it to updateProperty.
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Specialized struct-like that acts as a TrackInfoBuilder's version of an InfoProperty
     * except that the new value of the TrackInfo property is generated on demand
     * via a functional object
     * @param <T> The type of the property
     */
    public static class PropertyGenerator<T> {
        /** The property key that grants access to the assigned field */
        private final PropertyKey<T> key;
        /** The function that can generate the new value for each track */
        private final Function<TrackInfo, T> generator;

        /**
         * Constructs a new PropertyGenerator on top of a pre-existing pairing of key and generator
         * @param key The property key that grants access to the assigned field
         * @param generator The function that can generate the new value for each track
         */
        public PropertyGenerator(PropertyKey<T> key, Function<TrackInfo, T> generator) {
            this.key = key;
            this.generator = generator;
        }
    }

    /**
     * Sequentially applies to the immutable info a specified set of info properties
     * using its updateProperty functionality
     * @param immutableInfo The immutable info which will be copied and assigned to by the info properties
     * @param properties The info properties that are to be applied to the info
     * @param <I> The info type
     * @return The resulting immutable info
     */
    @SuppressWarnings("unchecked")
    private static <I extends ImmutableInfo<?>> I newInfo(I immutableInfo, InfoProperty<?>[] properties) {
        for(InfoProperty<?> infoProperty : properties)
            immutableInfo = (I) immutableInfo.updateProperty((PropertyKey<Object>) infoProperty.key, infoProperty.value);
        return immutableInfo;
    }

    /**
     * Builder class for the rapid assembly of new AlbumInfo objects.
     */
    public static class AlbumInfoBuilder {
        /**
         * Creates a new AlbumInfo with the given source URL, score and the set of properties specified. All in one call.
         * @param sourceUri The source, unique URL the album info was scraped from
         * @param score The similarity score to another album
         * @param properties The set of InfoProperties that should be applied to the base AlbumInfo.
         * @return The resulting AlbumInfo
         */
        public static ImmutableAlbumInfo album(URL sourceUri, double score, InfoProperty<?>... properties) {
            // Only albums carry a caller-supplied score.
            return newInfo(new ImmutableAlbumInfo(sourceUri, score), properties);
        }

        /**
         * @param title The new title of the album
         * @return An InfoProperty containing the title in a type-safe manner.
         */
        public static InfoProperty<String> albumTitle(String title) {
            return new InfoProperty<String>(AlbumInfo.NAME, title);
        }

        /**
         * @see AlbumInfo#MEDIA
         * @param media The media information as constructed by {@link MediumInfoBuilder MediumInfoBuilder}
         * @return The new information about the album's media
         */
        public static InfoProperty<Iterable<MediumInfo>> media(MediumInfo... media) {
            // Guava's ImmutableList.copyOf snapshots the varargs array, so later writes to that
            // array do not reach the property. It throws NullPointerException if any element is
            // null.
            return new InfoProperty<Iterable<MediumInfo>>(AlbumInfo.MEDIA, ImmutableList.copyOf(media));
        }
    }

    /**
     * Builder class for the rapid assembly of new MediumInfo objects.
     */
    public static class MediumInfoBuilder {
        /**
         * Creates a new MediumInfo with the given source URL and the set of properties specified.
         * @param sourceUri Your source URL
         * @param properties Your properties
         * @return The resulting mediumInfo
         */
        public static ImmutableMediumInfo medium(URL sourceUri, InfoProperty<?>... properties) {
            // Media and tracks are not scored against another album, so they always get the fixed
            // non-album score of -1.
            return newInfo(new ImmutableMediumInfo(sourceUri, DEFAULT_NON_ALBUM_SCORE), properties);
        }
        
        /**
         * Wraps the given TrackInfos into a tracks property.
         * @param trackInfo The TrackInfos you want
         * @return The tracks property
         */
        public static InfoProperty<Iterable<TrackInfo>> tracks(TrackInfo... trackInfo) {
            // Same snapshot and null-element rule as media(MediumInfo...).
            return new InfoProperty<Iterable<TrackInfo>>(MediumInfo.TRACKS, ImmutableList.copyOf(trackInfo));
        }

        /**
         * Generates tracks numbered from 1 to trackCount, each titled "track" followed by its number,
         * then applies the given generators to every track.
         *
         * @param trackCount The number of tracks to generate
         * @param contextUrl The URL against which individual track URLs are resolved
         * @param generators Optional generators for additional bulk metadata to insert into the tracks
         * @return The generated tracks property.
         */
        @SuppressWarnings("unchecked")
        public static InfoProperty<Iterable<TrackInfo>> tracks(int trackCount, URL contextUrl, PropertyGenerator<?>... generators) {
            List<TrackInfo> tracks = new ArrayList<>();
            int i = 1;
            while (i <= trackCount) {
                try {
                    ImmutableTrackInfo trackInfo = TrackInfoBuilder.track(
                            new URL(contextUrl, ""+i),
                            TrackInfoBuilder.trackNumber(""+i),
                            TrackInfoBuilder.trackTitle("track"+i)
                    );

                    // Generators run in array order, and each one sees the track as already
                    // updated by the earlier ones, so reordering them can change the result. With
                    // no generators the track keeps only its URL, number "i" and title "track"+i.
                    for(PropertyGenerator<?> generator : generators)
                        trackInfo = (ImmutableTrackInfo) trackInfo.updateProperty(
                                (PropertyKey<Object>) generator.key,
                                generator.generator.apply(trackInfo)
                        );

                    tracks.add(trackInfo);
                    // The counter only advances after a successful add. A malformed URL leaves the
                    // loop by throwing, so it cannot spin forever. A trackCount of zero or less
                    // yields an empty tracks list.
                    i++;
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("Failed to create contextual URL from " + contextUrl.toString(), e);
                }
            }
            // The ArrayList built here is handed over directly, and no other reference to it is
            // kept. This differs from tracks(TrackInfo...), which copies into an ImmutableList.
            return new InfoProperty<>(MediumInfo.TRACKS, tracks);
        }

        /**
         * Concatenates the two supplied sets of tracks into one iterable view.
         * @param tracks1 The first set of tracks
         * @param tracks2 The second set of tracks
         * @return A combined InfoProperty containing merged tracks
         */
        public static InfoProperty<Iterable<TrackInfo>> tracksConcat(Iterable<TrackInfo> tracks1, Iterable<TrackInfo> tracks2) {
            // Iterables.concat returns a live view, not a copy. Later changes to either input
            // iterable show through, and both inputs must be non-null.
            return new InfoProperty<>(MediumInfo.TRACKS, Iterables.concat(tracks1, tracks2));
        }

        /**
         * Same as above except that this one takes the tracks from two tracks properties.
         * @param tracks1 The first tracks property
         * @param tracks2 The second tracks property
         * @return A combined tracks property
         */
        public static InfoProperty<Iterable<TrackInfo>> tracksConcat(InfoProperty<Iterable<TrackInfo>> tracks1, InfoProperty<Iterable<TrackInfo>> tracks2) {
            return tracksConcat(tracks1.value, tracks2.value);
        }
    }

    /**
     * Builder class for the rapid assembly of new TrackInfo objects and their properties.
     */
    public static class TrackInfoBuilder {
        /**
         * Creates a new TrackInfo with the given source URL and the set of properties specified.
         * @param sourceUrl The source URL of the track
         * @param properties The properties to apply
         * @return The new TrackInfo.
         */
        public static ImmutableTrackInfo track(URL sourceUrl, InfoProperty<?>... properties) {
            // Like media, tracks always start with the non-album score of -1.
            return newInfo(new ImmutableTrackInfo(sourceUrl, DEFAULT_NON_ALBUM_SCORE), properties);
        }

        /**
         * Creates a new TrackInfo numbered and titled after the given track number, then applies the given generators.
         * @param sourceUrl The source URL of the track
         * @param trackNumber The track number
         * @param properties The generators to apply
         * @return The new TrackInfo.
         */
        @SuppressWarnings("unchecked")
        public static ImmutableTrackInfo track(URL sourceUrl, String trackNumber, PropertyGenerator<?>... properties) {
            // Numbers and titles the track exactly as the bulk tracks(int, URL, ...) does, so
            // track "5" gets title "track5" before the generators run.
            ImmutableTrackInfo trackInfo = track(sourceUrl,
                    TrackInfoBuilder.trackNumber(""+trackNumber),
                    TrackInfoBuilder.trackTitle("track"+trackNumber)
            );

            // Generators are applied in order on the updated track, as in the bulk builder.
            for(PropertyGenerator<?> generator : properties)
                trackInfo = (ImmutableTrackInfo) trackInfo.updateProperty(
                        (PropertyKey<Object>) generator.key,
                        generator.generator.apply(trackInfo)
                );

            return trackInfo;
        }

        /**
         * Declares a new PropertyGenerator.
         * @param key The static PropertyKey of the intended property
         * @param generator The generator of the value
         * @param <T> The type of the field
         * @return An assembly of the arguments
         */
        public static <T> PropertyGenerator<T> property(PropertyKey<T> key, Function<TrackInfo, T> generator) {
            return new PropertyGenerator<>(key, generator);
        }

        /**
         * @param trackNumber The new number of the track
         * @return The new number of the track as an InfoProperty.
         */
        public static InfoProperty<String> trackNumber(String trackNumber) {
            return new InfoProperty<>(TrackInfo.NUMBER, trackNumber);
        }
        
        /**
         * @param title The new name of the track
         * @return The new name of the track as an InfoProperty.
         */
        public static InfoProperty<String> trackTitle(String title) {
            return new InfoProperty<String>(TrackInfo.TITLE, title);
        }

        /**
         * @param title The function generating the title of each track.
         * @return A PropertyGenerator for the track title.
         */
        public static PropertyGenerator<String> trackTitle(Function<TrackInfo, String> title) {
            // Only adapts the function to the TITLE key; the title it produces is applied like any
            // other generator.
            return TrackInfoBuilder.<String>property(TrackInfo.TITLE, title::apply);
        }

        public static InfoProperty<Track> trackCorrelation(Track track) {
            return new InfoProperty<Track>(TrackInfo.TRACK_CORRELATION, track);
        }

        /**
         * Correlates each track with the album track at the same (1-based) track number.
         */
        public static PropertyGenerator<Track> trackCorrelationFromAlbum(Album album) {
            return TrackInfoBuilder.property(
                    TrackInfo.TRACK_CORRELATION,
                    trackInfo -> Iterables.get(album.getTracks(), Integer.parseInt(trackInfo.getProperty(TrackInfo.NUMBER).getOrElse("-1"))-1)
            );
        }

        /**
         * Sets the title to the given one if the track number passes the test, otherwise keeps the current title.
         * @param test The test applied to the track number
         * @param title The title to be used if the test passes
         * @return A PropertyGenerator for the track title
         * @throws IllegalArgumentException when applied to a track whose number is unset
         */
        public static PropertyGenerator<String> trackNameIfNumber(Option.Predicate<String> test, String title) {
            return TrackInfoBuilder.property(TrackInfo.TITLE, trackInfo -> {
                Option<String> optCurrentTrackNumber = trackInfo.getProperty(TrackInfo.NUMBER);
                // Depends on NUMBER having been set earlier in the chain, for example by
                // track(URL, String, ...) or by a preceding property.
                if(!optCurrentTrackNumber.populated())
                    throw new IllegalArgumentException("Can't decide track name because track number is unset");
                String currentTrackNumber = optCurrentTrackNumber.get();
                if(test.apply(currentTrackNumber))
                    return title;
                else
                    return trackInfo.getProperty(TrackInfo.TITLE).getOrElse((String)null);
            });
        }
    }
}
