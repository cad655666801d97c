/*
 * Writes a disc number into an MP4 tag as a disc-number atom, splitting a "disc/total" value into
 * its two numbers. Reading and removal come unchanged from the default textual mapper.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.google.common.collect.Iterables;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4DiscNoField;

/**
 * Writes "2" or "2/3" as the MP4 disc number atom, the same way as the track number.
 */
final class Mp4DiscNumberTagFieldMapper extends DefaultTextualTagFieldMapper {
	public static final Mp4DiscNumberTagFieldMapper INSTANCE = new Mp4DiscNumberTagFieldMapper();

	private Mp4DiscNumberTagFieldMapper() {
	}

	@Override
	public void set(Tag tag, String value) throws FieldDataInvalidException {
		Iterable<String> splitPossiblePartOfSet = MusicTagUtils.splitPossiblePartOfSet(value);
		int parts = Iterables.size(splitPossiblePartOfSet);
		Mp4Tag mp4Tag = (Mp4Tag) tag;
		// A single part goes into the atom as text, e.g. "2".
		if (parts == 1) {
			mp4Tag.setField(new Mp4DiscNoField(splitPossiblePartOfSet.iterator().next()));
		} else if (parts == 2) {
			Iterator<String> iterator = splitPossiblePartOfSet.iterator();
			String discNo = iterator.next();
			String total = iterator.next();
			// For "2/3", both parts are numeric, so disc 2 and total 3 are written.
			if (StringUtils.isNumeric(discNo) && StringUtils.isNumeric(total)) {
				// A digit run too long for an int makes parseInt throw NumberFormatException.
				mp4Tag.setField(new Mp4DiscNoField(Integer.parseInt(discNo), Integer.parseInt(total)));
			} else if (StringUtils.isNumeric(discNo)) {
				mp4Tag.setField(new Mp4DiscNoField(discNo));
			}
		} else {
			// Any other count of parts, such as none or three, is refused.
			throw new FieldDataInvalidException("No data set for " + getTag() + ": " + value);
		}
	}

	@Override
	public com.talvolor.bliss.platform.storage.Tag getTag() {
		return CommonTags.DISC_NUMBER;
	}
}
