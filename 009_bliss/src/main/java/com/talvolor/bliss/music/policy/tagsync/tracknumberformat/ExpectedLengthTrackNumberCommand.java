/*
 * Checks each track's raw track number against a fixed width and collects assessment parts. MP4
 * tracks always get an Mp4TrackNumberFormatPart without a length check. Other tracks are judged by
 * the length rules below, and a wrong one gets a part carrying the zero-padded expected value.
 * Read failures are logged and recorded as FailedToAssessTrackNumberFormat so that the remaining
 * tracks are still checked. All parts are grouped into one track-number facade part and returned
 * as a free compliance execution named after the album.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.TagComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class ExpectedLengthTrackNumberCommand implements TextualPolicyCommand {

	private static final Logger LOG = Logger.getLogger(ExpectedLengthTrackNumberCommand.class);
	/**
	 * The target width in characters, used both to judge raw values and to pad expected ones.
	 */
	private final int expectedSize;
	/**
	 * When true, incorrect tracks get the automatable part regardless of padding support.
	 */
	private final boolean automateFix;

	public ExpectedLengthTrackNumberCommand(final int padSize, final boolean automateFix) {
		this.expectedSize = padSize;
		this.automateFix = automateFix;
	}

	public ComplianceExecution execute(final Album album, Activity activity) {

		final Collection<TagComplianceAssessmentPart> complianceAssessmentParts = Lists.newArrayList();
		final Collection<Track> tracks = album.getTracks();

		for (final Track track : tracks) {

		    if (track.is(MusicFileFormat.MP4)) {
		        complianceAssessmentParts.add(new Mp4TrackNumberFormatPart());
		    } else {
				try {
					track.getRawTrackNumber().forEach(new ParameterisedRunnable<String>() {

						@Override
						public void run(String param) {
							// Worked cases with expectedSize 2: "5" is too short. "005" is longer
							// but trims to "5", so only padding zeros are extra and it counts as
							// incorrect. "05" and "123" are both correct.
							if (param.length() < expectedSize) {
								addIncorrectPart(album, complianceAssessmentParts, track);
							} else if (param.length() > expectedSize
									&& CharMatcher.is('0').trimLeadingFrom(param).length() < expectedSize) {	
								//it's also incorrect if length is greater than desired if the only extra characters
								//are padding zeros
								addIncorrectPart(album, complianceAssessmentParts, track);
							} else {
								complianceAssessmentParts.add(new CorrectTrackNumberFormatPart());
							}
						}

						private void addIncorrectPart(final Album album,
								final Collection<TagComplianceAssessmentPart> complianceAssessmentParts,
								final Track track) {
							try {
								track.getTrackNumber().forEach(new ParameterisedRunnable<Integer>() {

									@Override
									public void run(Integer param) {
										// The expected text is built from the parsed number, not
										// the raw one; for example, track 7 with expectedSize 3
										// gives "007".
										final String expectedTag = asFunction(album).apply(param + "").get();
										
										// automateFix takes priority. Otherwise the first storage
										// node's padding support chooses between the plain part
										// and the padding-unsupported part. A track with no
										// storage nodes makes next() throw NoSuchElementException.
										complianceAssessmentParts.add(automateFix ? new AutomatableIncorrectTrackNumberFormatPart(track.getStorageNodes().iterator().next(), expectedTag) :
											(IncorrectTrackNumberFormatPart.paddingIsSupported(
												track.getStorageNodes().iterator().next()) ? new IncorrectTrackNumberFormatPart(track.getStorageNodes().iterator().next(), expectedTag) :
													new PaddingUnsupportedIncorrectTrackNumberFormatPart(track.getStorageNodes().iterator().next(), expectedTag)));
									}
								});
							} catch (IOException e) {
								LOG.error("Failed to get the raw track number for " + track 
										+ " will continue with other tracks in " 
										+ ModelUtils.getAlbumByArtistString(album), e);
								complianceAssessmentParts.add(new FailedToAssessTrackNumberFormat(e));
							}
						}
					});
				} catch (IOException e) {
					LOG.error("Failed to get the raw track number for " + track 
							+ " will continue with other tracks in " 
							+ ModelUtils.getAlbumByArtistString(album), e);
					complianceAssessmentParts.add(new FailedToAssessTrackNumberFormat(e));
				}
			}
		}
		
		return ComplianceExecutions.free(
				new TagComplianceFromParts(album.getName(),
						new TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart(complianceAssessmentParts)));
	}

	/**
	 * Strips leading zeros and then left-pads with zeros to expectedSize, always returning some.
	 * For example, "0005" with width 2 gives "05", while "123" stays "123" because leftPad never
	 * shortens a value.
	 */
	public Function<String, Option<String>> asFunction(final Album album) {
		return new Function<String, Option<String>>() {
			public Option<String> apply(final String input) {
				return Option.some(org.apache.commons.lang.StringUtils.leftPad(CharMatcher.is('0').trimLeadingFrom(input), expectedSize, "0"));
			}
		};
	}
}
