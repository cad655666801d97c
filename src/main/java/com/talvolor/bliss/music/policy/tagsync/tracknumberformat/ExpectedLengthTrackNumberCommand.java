/*
 * Checks every track of an album against a fixed digit width, builds one assessment part per
 * track, and gathers the parts into a tag compliance result. MP4 tracks are marked compliant
 * without their numbers being read. For other tracks, the raw tag string is compared with the
 * width, and badly padded ones get a part carrying the expected value that asFunction computes.
 * asFunction is the single place where the expected text is derived: leading zeros are stripped
 * and the result is left-padded with zeros to the width. Read failures become failed-to-assess
 * parts, so the remaining tracks are still checked.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommandOrdering;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.TagComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.google.collections.Iterables;
import com.talvolor.util.ParameterisedRunnable;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@PolicyCommandOrdering(order=75)
public class ExpectedLengthTrackNumberCommand implements TextualPolicyCommand {

	private static final Logger LOG = Logger.getLogger(ExpectedLengthTrackNumberCommand.class);
	/**
	 * The digit width wanted for each track number, e.g. 2 for an album numbered 01 to 12.
	 */
	private final int expectedSize;
    /**
     * When true, incorrect tracks always get the automatable part, whatever the padding support.
     * Otherwise the part type depends on paddingIsSupported.
     */
    private final boolean automateFix;

    public ExpectedLengthTrackNumberCommand(int padSize, boolean automateFix){
        this.expectedSize = padSize;
        this.automateFix = automateFix;

    }
	public ComplianceExecution execute(final Album album, Platform platform, ActivityLog activityLog) {
		final Collection<TagComplianceAssessmentPart> complianceAssessmentParts = Lists.newArrayList();
		Collection<Track> tracks = album.getTracks();
		for (final Track track : tracks) {
			if (track.is(MusicFileFormat.MP4)){//MP4s don't support padding
				complianceAssessmentParts.add(new Mp4TrackNumberFormatPart());
			} else {
				try {
					// The raw string is checked rather than the parsed number, because only the
					// text shows how the number is padded.
					track.getRawTrackNumber().forEach(new ParameterisedRunnable<String>() {
						@Override
						public void run(String rawTrackNumber) {
							// Shorter than the width is wrong. Longer is wrong only when it is
							// over-padded: with width 2, "003" and "012" are wrong (they trim to
							// "3" and "12"), but "123" passes.
							if (rawTrackNumber.length() < expectedSize){
								// With width 2, raw "3" has length 1 and lands here, and its
								// expected value later becomes "03".
								addIncorrectPart(album, complianceAssessmentParts, track);
							} else if (rawTrackNumber.length() > expectedSize
									&& CharMatcher.is('0').trimLeadingFrom(rawTrackNumber).length() <= expectedSize) {
								addIncorrectPart(album, complianceAssessmentParts, track);
							} else {
								complianceAssessmentParts.add(new CorrectTrackNumberFormatPart());
							}
						}

                        // Reads the parsed track number and derives the expected text from it
                        // through asFunction. For example, parsed 7 from raw "007" becomes "7" and
                        // then "07" at width 2. The part points at the track's first storage node.
                        private void addIncorrectPart(final Album album,
                                                      final Collection<TagComplianceAssessmentPart> complianceAssessmentParts,
                                                      final Track track) {
                            try {
                                track.getTrackNumber().forEach(new ParameterisedRunnable<Integer>(){
                                    @Override
                                    public void run(Integer trackNumber) {
                                        Collection<String> trackNumbers = ExpectedLengthTrackNumberCommand.this.asFunction().apply(new FunctionExecutionContext<String>(trackNumber+"", album));
                                        Optional<String> expectedTagOpt = Iterables.headOptional(trackNumbers);
                                        // An empty result is recorded as a failed assessment
                                        // instead of throwing.
                                        if (!expectedTagOpt.isPresent()) {
                                            complianceAssessmentParts.add(new FailedToAssessTrackNumberFormat(new Exception("Couldn't work out expected tag for " + trackNumber)));
                                        } else {
                                            String expectedTag = expectedTagOpt.get();
                                            complianceAssessmentParts.add(automateFix
                                                    ? new AutomatableIncorrectTrackNumberFormatPart(track.getStorageNodes().iterator().next(),  expectedTag)
                                                    : IncorrectTrackNumberFormatPart.paddingIsSupported(track.getStorageNodes().iterator().next())
                                                    ? new IncorrectTrackNumberFormatPart(track.getStorageNodes().iterator().next(),  expectedTag)
                                                    : new PaddingUnsupportedIncorrectTrackNumberFormatPart(track.getStorageNodes().iterator().next(),  expectedTag));//Unfortunately in ID3 padded track numbers are not supported
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                // A failure to read the parsed number is logged and recorded as a
                                // failed part for this track only.
                                LOG.error("Failed to get the raw track number for "+track+" will continue with other tracks in "+ModelUtils.getAlbumByArtistString(album), e);
                                complianceAssessmentParts.add(new FailedToAssessTrackNumberFormat(e));
                            }
                        }
                    });
			    } catch (IOException e) {
                    // A failure to read the raw number gets the same treatment, and the loop moves
                    // on to the next track.
                    LOG.error("Failed to get the raw track number for "+track+" will continue with other tracks in "+ModelUtils.getAlbumByArtistString(album), e);
                    complianceAssessmentParts.add(new FailedToAssessTrackNumberFormat(e));
                }
			}
		}
		// All the parts gathered above, in track order, go to TagComplianceFromParts together with
		// the album name.
		return ComplianceExecutions.free(new TagComplianceFromParts(album.getName(), complianceAssessmentParts.toArray(new TagComplianceAssessmentPart[] {})));
	}
    @Override
    public Function<FunctionExecutionContext<String>, Collection<String>> asFunction() {
        return new Function<FunctionExecutionContext<String>, Collection<String>>() {
            @Override
            public Collection<String> apply(FunctionExecutionContext<String> input) {
                // At width 3, "07" trims to "7" and pads to "007", while "0" trims to the empty
                // string and pads to "000". Values already longer than the width come back without
                // leading zeros and are not cut.
                return ImmutableList.of(StringUtils.leftPad(CharMatcher.is('0').trimLeadingFrom(input.initialValue), expectedSize, "0"));
            }
        };
    }

}
