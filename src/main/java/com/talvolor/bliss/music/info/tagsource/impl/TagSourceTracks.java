/*
 * Turns medium infos into lists of tag source tracks, and makes immutable copies of any tag source
 * track.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.TrackInfo;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class TagSourceTracks {

    /**
     * The tracks of a medium, each numbered by the medium's position. A medium without tracks gives none.
     */
    public static final Function<MediumInfo, Iterable<TagSourceTrack>> FOR_MEDIA_INFO = new Function<MediumInfo, Iterable<TagSourceTrack>>() {
        public Iterable<TagSourceTrack> apply(MediumInfo medium) {
            // The medium's position is read once and given to every track as its disc number; if
            // the position is absent, it stays absent on each track.
            final Optional<String> mediaNumber = medium.getProperty(MediumInfo.POSITION).toGuava();
            final ImmutableList.Builder<TagSourceTrack> tracks = ImmutableList.builder();
            // A medium with no tracks property yields an empty list instead of failing. Each
            // track's title, number and match are copied over in list order, and absent values
            // stay absent.
            for (TrackInfo track : medium.getProperty(MediumInfo.TRACKS).getOrElse(ImmutableList.<TrackInfo>of())) {
                tracks.add(new ImmutableTagSourceTrack(track.getProperty(TrackInfo.TITLE).toGuava(),
                        track.getProperty(TrackInfo.NUMBER).toGuava(), mediaNumber,
                        track.getProperty(TrackInfo.TRACK_CORRELATION).toGuava()));
            }
            return tracks.build();
        }
    };

    private TagSourceTracks() {
    }

    /**
     * Returns the same object when it is already immutable, so no copy is made; any other
     * implementation is read once through its accessors into a new instance.
     */
    public static ImmutableTagSourceTrack immutable(TagSourceTrack track) {
        if (track instanceof ImmutableTagSourceTrack) {
            return (ImmutableTagSourceTrack) track;
        }
        return new ImmutableTagSourceTrack(track.title(), track.position(), track.mediaNumber(), track.trackCorrelation());
    }
}
