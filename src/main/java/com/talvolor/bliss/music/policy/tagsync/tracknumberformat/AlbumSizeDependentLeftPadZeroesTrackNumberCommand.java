/*
 * Works out a track-number width from the album and hands the checking and fixing to an
 * ExpectedLengthTrackNumberCommand built with that width. The width is the digit count of the
 * highest populated track number. When no track has a number, the track count is used instead. So
 * an album whose top number is 12 wants two-digit numbers, and one whose top number is 9 wants one
 * digit. Both execute and asFunction recompute the width on every call, from the album passed to
 * execute or from the album carried as the function input's context.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.policy.PolicyCommandOrdering;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

@PolicyCommandOrdering(order=75)
public class AlbumSizeDependentLeftPadZeroesTrackNumberCommand implements
        TextualPolicyCommand {


    /**
     * Passed unchanged to each delegate, where it decides whether badly padded tracks get parts
     * whose response can be applied automatically.
     */
    private final boolean automateFix;
    private static final Logger LOG = Logger.getLogger(AlbumSizeDependentLeftPadZeroesTrackNumberCommand.class);

    public AlbumSizeDependentLeftPadZeroesTrackNumberCommand(boolean automateFix){
        this.automateFix = automateFix;
    }
	public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
		return new ExpectedLengthTrackNumberCommand(maxTrackNumber(album).toString().length(), automateFix)
				.execute(album, platform, activityLog);
		
	}

    /**
     * Filter and transform are lazy Guava views, so the populated check runs when isEmpty iterates
     * and runs again when max iterates. A failure to read a track number comes out of execute or
     * apply as IllegalStateException instead of being reported per track. An empty album falls
     * back to a track count of 0, and the string "0" still gives width 1.
     */
    private Integer maxTrackNumber(final Album album) {
        Collection<Track> tracks = album.getTracks();
        Collection<Track> tracksWithTrackNumbers = Collections2.filter(tracks, new Predicate<Track>() {
            @Override
            public boolean apply(Track input) {
                try {
                    return input.getTrackNumber().populated();
                } catch (IOException e) {
                    throw new IllegalStateException("Failed to get track number for "+input,e);
                }
            }
        });
        if (tracksWithTrackNumbers.isEmpty()){
            return tracks.size();
        } else {
            Integer maxTrackNumber = Collections.max(Collections2.transform(tracksWithTrackNumbers, new Function<Track, Integer>(){
                @Override
                public Integer apply(Track input) {
                    try {
                        return input.getTrackNumber().get();
                    } catch (IOException e) {
                        throw new IllegalStateException("Failed to get track number for "+input,e);
                    }
                }
            }));
            return maxTrackNumber;
        }
    }

    @Override
    public Function<FunctionExecutionContext<String>, Collection<String>> asFunction() {
        return new Function<FunctionExecutionContext<String>, Collection<String>>(){
            @Override
            public Collection<String> apply(FunctionExecutionContext<String> input) {
                return new ExpectedLengthTrackNumberCommand(maxTrackNumber(input.context).toString().length(), automateFix)
                        .asFunction().apply(input);
            }
        };
    }
}
