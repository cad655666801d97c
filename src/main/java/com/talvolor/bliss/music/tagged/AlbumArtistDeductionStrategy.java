/*
 * Chooses the album artist to report for an album from the artist names on its tags. The
 * album-level names are tried first, then the per-track names, then a vote weighted by the album's
 * track count. Instances are immutable: `withAlbumArtists` builds one with no track data, and
 * `withTrackArtists` copies the album artists into a new instance. Blank names are filtered out
 * lazily when an instance is built, so `deduce` only ever counts non-blank names.
 */
package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.music.conceptual.model.CommonArtists;
import com.talvolor.google.collections.StringPredicates;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Ordering;

public class AlbumArtistDeductionStrategy{

	/**
	 * Albums with fewer tracks than this never get a vote: several distinct track artists on such
	 * an album always yield Various Artists.
	 */
	public static final int TRACK_COUNT_QUORACY = 7;

	private final Iterable<String> albumArtists;
	private final int trackCount;
	private final Iterable<String> trackArtists;

	
	/**
	 * Both inputs are wrapped as live filtered views, not copied, so blank entries are skipped
	 * each time `deduce` iterates them.
	 */
	public AlbumArtistDeductionStrategy(Iterable<String> albumArtists, int trackCount, Iterable<String> trackArtists) {
		this.albumArtists = Iterables.filter(albumArtists, StringPredicates.nonBlankString());
		this.trackCount = trackCount;
		this.trackArtists = Iterables.filter(trackArtists, StringPredicates.nonBlankString());
	}

	public static AlbumArtistDeductionStrategy withAlbumArtists(Iterable<String> albumArtists){
		// A track count of 0 and no track artists mean `deduce` can only return a single album
		// artist or an empty result.
		return new AlbumArtistDeductionStrategy(albumArtists, 0, ImmutableList.<String>of());
	}
	
	public AlbumArtistDeductionStrategy withTrackArtists(int trackCount, Iterable<String> trackArtists){
		return new AlbumArtistDeductionStrategy(albumArtists, trackCount, trackArtists);
	}
	
	@SuppressWarnings("unchecked")
	public Iterable<String> deduce(){
		ImmutableSet<String> albumArtistSet = ImmutableSet.copyOf(albumArtists);
		if(albumArtistSet.size() == 1){
			return albumArtistSet;
		}else{
			ImmutableSet<String> trackArtistSet = ImmutableSet.copyOf(trackArtists);
			
			if(trackArtistSet.size() == 1){
				return trackArtistSet;
			}else if(trackArtistSet.size() > 1 && trackCount < TRACK_COUNT_QUORACY){
				return ImmutableList.of(CommonArtists.VARIOUS_ARTISTS.getName());
				
			}else if(trackArtistSet.size() > 1 && trackCount >= TRACK_COUNT_QUORACY){
				// With many distinct artists the album counts as a compilation, for example 7
				// distinct artists over 12 tracks (7 > 6).
				if(trackArtistSet.size() > (trackCount/2)){
					return ImmutableList.of(CommonArtists.VARIOUS_ARTISTS.getName());
				}else{
					Multiset<String> albumArtistsMultiSet = HashMultiset.create(albumArtists);

					// Album artists are scanned from most to least frequent, and the first one
					// tagged on at least half the tracks wins. For example, with 12 tracks, "A"
					// seen 7 times beats the threshold of 6.
					for (Multiset.Entry<String> albumArtist : Multisets.copyHighestCountFirst(albumArtistsMultiSet).entrySet()) {
						if(albumArtist.getCount() >= trackCount/2){
							return ImmutableList.of(albumArtist.getElement());
						}
					}
					
					Multiset<String> trackArtistsMultiSet = HashMultiset.create(trackArtists);
					ImmutableMultiset<String> orderedByCount = Multisets.copyHighestCountFirst(trackArtistsMultiSet);
					Multiset<String> topVoted = com.talvolor.google.collections.Multisets.getTopVotedEntries(orderedByCount);
					
					// The track-artist winner must be unique and must reach the same half-track
					// threshold, otherwise the album falls back to Various Artists.
					if(topVoted.elementSet().size() == 1 && topVoted.entrySet().iterator().next().getCount() >= (trackCount/2)){
						return ImmutableList.of(topVoted.iterator().next());
					}else{
						return ImmutableList.of(CommonArtists.VARIOUS_ARTISTS.getName());						
					}
				}
			}else{
				// This branch is reached only when no non-blank track artist exists, so the sorted
				// copy is empty.
				return Ordering.natural().sortedCopy(trackArtists);
			}
		}
	}
}
