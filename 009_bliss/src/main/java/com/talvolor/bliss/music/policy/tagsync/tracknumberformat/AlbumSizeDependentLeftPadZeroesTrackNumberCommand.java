/*
 * Checks that track numbers are zero-padded to the digit count of the album's largest track
 * number. It works out that width and hands both checking and fixing to
 * ExpectedLengthTrackNumberCommand. The automateFix flag is passed through unchanged.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

public class AlbumSizeDependentLeftPadZeroesTrackNumberCommand implements TextualPolicyCommand {
    private final boolean automateFix;

    private static final Logger LOG = Logger.getLogger(AlbumSizeDependentLeftPadZeroesTrackNumberCommand.class);

    public AlbumSizeDependentLeftPadZeroesTrackNumberCommand(boolean automateFix) {
        super();
        this.automateFix = automateFix;
    }

    /**
     * The width is the number of decimal digits of the maximum. For example, a highest track
     * number of 12 gives "12", so the width is 2, and a highest of 9 gives a width of 1.
     */
    public ComplianceExecution execute(Album album, Activity activity) {
        return new ExpectedLengthTrackNumberCommand(maxTrackNumber(album).toString().length(), automateFix).execute(album, activity);
    }

    /**
     * Returns the largest populated track number, or the album's track count when no track has a
     * number. Read failures surface as IllegalStateException.
     */
    private Integer maxTrackNumber(Album album) {
        Collection<Track> tracks = album.getTracks();
        // Collections2.filter returns a lazy view, so this predicate runs each time the view is
        // iterated, including during isEmpty and Collections.max.
        Collection<Track> tracksWithTrackNumbers = Collections2.filter(tracks, new Predicate<Track>() {
            @Override
            public boolean apply(Track input) {
                try {
                    return input.getTrackNumber().populated();
                } catch (IOException e) {
                    throw new IllegalStateException(new StringBuilder("Failed to get track number for ").append(input).toString(), e);
                }
            }
        });
        // This guard keeps Collections.max away from an empty collection. The fallback assumes
        // tracks run 1 to N, so 10 unnumbered tracks give a width of 2.
        if (tracksWithTrackNumbers.isEmpty()) {
            return tracks.size();
        } 
        else {
            Integer maxTrackNumber = Collections.max(Collections2.transform(tracksWithTrackNumbers, new Function<Track, Integer>() {
                    @Override
                    public Integer apply(Track input) {
                        try {
                            return input.getTrackNumber().get();
                        } catch (IOException e) {
                            throw new IllegalStateException(new StringBuilder("Failed to get track number for ").append(input).toString(), e);
                        }
                    }}));
            return maxTrackNumber;
        }
    }

    /**
     * The maximum is recomputed on every call, so the width follows the album's current tag
     * values.
     */
    public Function<String, Option<String>> asFunction(Album album) {
        return new ExpectedLengthTrackNumberCommand(maxTrackNumber(album).toString().length(), automateFix).asFunction(album);
    }
}
