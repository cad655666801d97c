/*
 * Supplies the track's own number for LeadingZeroToken to format. Besides the default raw strategy
 * and parameterised ones, it offers an automatic strategy. That strategy pads to the digit count
 * of the album's highest track number, and it refuses to run unless every track of the album has a
 * number.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.util.Option;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class TrackNumberToken extends LeadingZeroToken {
	private static final Logger LOG = Logger.getLogger(TrackNumberToken.class);

	static final String NO_TRACK_NUMBER_REPLACEMENT = "no_track_number";

	public TrackNumberToken() {
		this(RawLeadingZeroStrategy.INSTANCE);
	}
	
	public TrackNumberToken(final LeadingZeroStrategy leadingZeroStrategy) {
		super(leadingZeroStrategy);
	}

	@Override
	protected Option<Integer> getNumber(final Album album, final Track track) throws IOException {
		return track.getTrackNumber();
	}
	
	@Override
	protected String getTokenName() {
		return "Track number";
	}
	
	@Override
	protected Token parameterise(final LeadingZeroStrategy leadingZeroStrategy) {
		return new TrackNumberToken(leadingZeroStrategy);
	}

	/**
	 * Holds no state, so one shared instance serves every album. An album whose highest track
	 * number is 12 gives a minimum length of 2, as does one ending at 99, while 100 gives 3.
	 */
	private static class AutoLeadingZeroStrategy extends PaddingLeadingZeroStrategy {
		public static final AutoLeadingZeroStrategy INSTANCE = new AutoLeadingZeroStrategy();
		
		@Override
		protected int findMinimumLength(final Album album) throws UnsetPropertyException {
			final Iterable<Track> tracksWithUnsetNumbers = Iterables.filter(album.getTracks(), new Predicate<Track>() {
				@Override
				public boolean apply(final Track candidate) {
					try {
						// A track whose number cannot be read is logged and not counted as unset
						// here.
						return !candidate.getTrackNumber().populated();
					} catch (final IOException e) {
						LOG.warn("Exception when checking if track number was populated in " + candidate, e);
						return false; 
					}
				}
			});
			// Only the first track lacking a number is named in the exception.
			if (!Iterables.isEmpty(tracksWithUnsetNumbers)) {
				final Track firstTrackWithoutNumber = tracksWithUnsetNumbers.iterator().next();
				throw new UnsetPropertyException("Couldn't see all track numbers for the album, so cannot work out auto padding", 
						firstTrackWithoutNumber);
			}
			final int tracksInAlbum = findHighestTrackNumber(album);
			return ("" + tracksInAlbum).length();
		}

		private int findHighestTrackNumber(final Album album) {
			final Collection<Track> tracks = album.getTracks();
			try {
				// Ordering.max throws NoSuchElementException for an album with no tracks.
				// Otherwise the highest-ranked track's number is read, or 0 if it is unset.
				return Ordering.from(new Comparator<Track>() {
					@Override
					public int compare(Track o1, Track o2) {
						try {
							// Unset numbers rank below any set number.
							if (!o1.getTrackNumber().populated()) {
								return -1;
							} else if (!o2.getTrackNumber().populated()) {
								return 1;
							}
							int o1Num = o1.getTrackNumber().get(), o2Num = o2.getTrackNumber().get();
							return o1Num-o2Num;
						} catch (IOException e) {
							// A Comparator cannot throw checked exceptions, so the IOException is
							// wrapped.
							throw new RuntimeException("Failed to get track number for " + o1 + " or " + o2, e);
						}
					}
				}).max(tracks).getTrackNumber().getOrElse(0);
			} catch (IOException e) {
				throw new RuntimeException("Failed to get track numbers for " + ModelUtils.getAlbumByArtistString(album), e);
			}
		}
	}


	@Override
	protected LeadingZeroStrategy createAutoLeadingZeroStrategy() {
		return AutoLeadingZeroStrategy.INSTANCE;
	}
}
