/*
 * Writes a track-number string into an MP4 tag by splitting it with
 * MusicTagUtils.splitPossiblePartOfSet and building an Mp4TrackField from the parts, reporting
 * CommonTags.TRACK_NUMBER as its tag. One shared instance is exposed through INSTANCE, and the
 * constructor is private.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.google.common.collect.Iterables;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4TrackField;

final class Mp4TrackNumberTagFieldMapper extends DefaultTextualTagFieldMapper {

	public static final Mp4TrackNumberTagFieldMapper INSTANCE = new Mp4TrackNumberTagFieldMapper();

	private Mp4TrackNumberTagFieldMapper() {

	}

	@Override
	public void set(final Tag tag, final String value) throws FieldDataInvalidException {
		final Iterable<String> splitPossiblePartOfSet = MusicTagUtils.splitPossiblePartOfSet(value);
		final int parts = Iterables.size(splitPossiblePartOfSet);
		final Mp4Tag mp4Tag = (Mp4Tag) tag;
		// A single part is passed to Mp4TrackField as a string, without any numeric check.
		if (parts == 1) {
			mp4Tag.setField(new Mp4TrackField(splitPossiblePartOfSet.iterator().next()));
		} else if (parts == 2) {
			final Iterator<String> iterator = splitPossiblePartOfSet.iterator();
			final String trackNo = iterator.next();
			final String total = iterator.next();
			// With two numeric parts, both are parsed as integers; for example, parts "3" and "12"
			// give track 3 of a total of 12.
			if (StringUtils.isNumeric(trackNo) && StringUtils.isNumeric(total)) {
				mp4Tag.setField(new Mp4TrackField(Integer.parseInt(trackNo), Integer.parseInt(total)));
			} else if (StringUtils.isNumeric(trackNo)) {
				mp4Tag.setField(new Mp4TrackField(trackNo));
			} else {
				throw new FieldDataInvalidException("No data set for " + getTag() + ": " + value);
			}
		} else {
			// Zero parts, or more than two, are rejected with FieldDataInvalidException, and the
			// tag is left unchanged.
			throw new FieldDataInvalidException("No data set for " + getTag() + ": " + value);
		}

	}

	@Override
	public com.talvolor.bliss.platform.storage.Tag getTag() {
		return CommonTags.TRACK_NUMBER;
	}

}
