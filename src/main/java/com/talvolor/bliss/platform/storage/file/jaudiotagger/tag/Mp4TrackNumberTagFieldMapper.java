/*
 * Writes a track-number value into an MP4 tag after splitting it with
 * MusicTagUtils.splitPossiblePartOfSet. A value that splits into one part is written as it stands.
 * A value that splits into two parts is written as a track/total pair. Any other number of parts
 * is rejected with FieldDataInvalidException. One shared, stateless instance is used, and reading
 * is inherited from DefaultTextualTagFieldMapper.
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
import org.jaudiotagger.tag.mp4.field.Mp4TrackField;

final class Mp4TrackNumberTagFieldMapper extends DefaultTextualTagFieldMapper {

    /**
     * Mp4JaudioTaggerTag registers this instance for TRACK_NUMBER.
     */
    public static final Mp4TrackNumberTagFieldMapper INSTANCE = new Mp4TrackNumberTagFieldMapper();

    private Mp4TrackNumberTagFieldMapper() {}

    @Override
    public void set(Tag tag, String value) throws FieldDataInvalidException {

        Iterable<String> splitPossiblePartOfSet = MusicTagUtils.splitPossiblePartOfSet(value);

        // Iterables.size walks the split result once, and the later iterator() calls walk it
        // again. The split result must therefore be iterable more than once.
        int parts = Iterables.size(splitPossiblePartOfSet);

        // A tag that is not an Mp4Tag fails here with ClassCastException.
        Mp4Tag mp4Tag = (Mp4Tag) tag;

        if (parts == 1) {
            // A single part is handed to the Mp4TrackField string constructor without any numeric
            // check in this method.
            mp4Tag.setField(new Mp4TrackField(splitPossiblePartOfSet.iterator().next()));
        } else if (parts == 2) {
            Iterator<String> iterator = splitPossiblePartOfSet.iterator();
            String trackNo = iterator.next();
            String total = iterator.next();

            // "3/12" writes track 3 of 12. If only the track is numeric, the total is dropped. If
            // the track is not numeric, nothing is written and FieldDataInvalidException is thrown.
            // Digit runs too long for an int make parseInt throw NumberFormatException.
            if ((StringUtils.isNumeric(trackNo) && (StringUtils.isNumeric(total)))) {
                mp4Tag.setField(new Mp4TrackField(Integer.parseInt(trackNo), Integer.parseInt(total)));
            } else if (StringUtils.isNumeric(trackNo)) {
                mp4Tag.setField(new Mp4TrackField(trackNo));
            } else {
                throw new FieldDataInvalidException("No data set for " + getTag() + ": " + value);
            }
        } else {
            // Zero parts, or three or more, are rejected with the original value in the message.
            throw new FieldDataInvalidException("No data set for " + getTag() + ": " + value);
        }
    }

    @Override
    public com.talvolor.bliss.platform.storage.Tag getTag() { return CommonTags.TRACK_NUMBER;}
}
