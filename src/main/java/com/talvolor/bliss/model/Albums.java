/*
 * Returns an album's tracks as a new list sorted by track number; a track whose number cannot be
 * read is logged and sorted like one with no number.
 */
package com.talvolor.bliss.model;

import com.talvolor.util.Option;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class Albums {

    private static final Logger LOG = Logger.getLogger(Albums.class);

    public static Iterable<Track> getTracksOrdered(Album album) {
        return Ordering.from(new Comparator<Track>() {
            @Override
            public int compare(Track o1, Track o2) {
                Option<Integer> o1TrackNumberOption;
                Option<Integer> o2TrackNumberOption;
                // Each lookup is guarded separately, so one track's IOException does not stop the
                // other's number being read.
                try {
                    o1TrackNumberOption = o1.getTrackNumber();
                } catch (IOException e) {
                    LOG.error(e);
                    o1TrackNumberOption = Option.none();
                }
                try {
                    o2TrackNumberOption = o2.getTrackNumber();
                } catch (IOException e) {
                    LOG.error(e);
                    o2TrackNumberOption = Option.none();
                }
                // tracks without a number are ordered last
                int o1TrackNumber = o1TrackNumberOption.populated() ? o1TrackNumberOption.get() : Integer.MAX_VALUE;
                int o2TrackNumber = o2TrackNumberOption.populated() ? o2TrackNumberOption.get() : Integer.MAX_VALUE;
                // Example: track 3 against an unnumbered track gives 3 minus Integer.MAX_VALUE, a
                // negative result, so track 3 comes first; two unnumbered tracks compare equal.
                return o1TrackNumber - o2TrackNumber;
            }
        }).sortedCopy(album.getTracks());
    }
}
