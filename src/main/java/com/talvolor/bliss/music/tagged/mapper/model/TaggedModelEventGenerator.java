/*
 * Defines how one storage node update, together with its tag values, is turned into the current
 * and the previous tagged elements of a single kind. Factory returns the generator for each kind.
 * Album, track, year and genre return shared constants from MusicModelEventGenerators. Artist and
 * album artist each build a new anonymous artist generator per call, and the two differ only in
 * the tag they read.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedGenre;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.TaggedYear;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;

interface
TaggedModelEventGenerator<T extends Tagged> {

	/**
	 * Builds the elements the node now holds, from the given values.
	 */
	T [] currentValues(TaggedModel model, StorageNodeUpdate sn, TagStoreValue[] values);

	/**
	 * Builds the elements the node held before the update, so they can be reported as changed or
	 * removed.
	 */
	T[] oldValues(TaggedModel model, StorageNodeUpdate sn, TagStoreValue[] values);

	static class
	Factory 
	{
		public static
		TaggedModelEventGenerator<TaggedArtist>
		artistGenerator() {
			// Reads the ARTIST tag. A new instance is built on each call, unlike the shared
			// constants below.
			return new AbstractArtistMusicModelEventGenerator()
			{
				@Override
				protected Tag getTag() {
					return CommonTags.ARTIST;
				}
			}
					;
		}
		public static
		TaggedModelEventGenerator<TaggedAlbum>
		albumGenerator() {
			return MusicModelEventGenerators.ALBUM;
		}
		public static
		TaggedModelEventGenerator<TaggedTrack>
		trackGenerator() {
			return MusicModelEventGenerators.TRACK;
		}
		public static
		TaggedModelEventGenerator<TaggedYear>
		yearGenerator() {
			return MusicModelEventGenerators.YEAR;
		}
		public static
		TaggedModelEventGenerator<TaggedGenre>
		genreGenerator() {
			return MusicModelEventGenerators.GENRE;
		}
		public static
		TaggedModelEventGenerator<TaggedArtist>
		albumArtistGenerator() {
			// The same artist logic as artistGenerator, reading the ALBUM_ARTIST tag instead.
			return new AbstractArtistMusicModelEventGenerator()
			{
				@Override
				protected Tag getTag() {
					return CommonTags.ALBUM_ARTIST;
				}
			}
					;
		}
	}


}
