/*
 * Base for ID3v2 mappers of values written as a bare count or as "count/total". Subclasses supply
 * the count and total field keys, the frame id, and how text is read from and written into a frame
 * body. Reading takes the first frame under the count key and returns the first non-blank
 * null-separated part of its body text. Writing accepts a bare number, stored in a newly created
 * frame that replaces any existing frame with that id. It also accepts a "count/total" pair,
 * stored as two separate fields. Anything else throws.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;

abstract class PartOfSetTagFieldMapper extends DefaultTextualTagFieldMapper {

    protected abstract FieldKey getCountFieldKey();

    protected abstract FieldKey getTotalFieldKey();

    protected abstract String getFrameBodyText(AbstractTagFrameBody body);

    protected abstract void setFrameBodyText(AbstractTagFrameBody body, String string);

    protected abstract String getId3v2Key();

    @Override
    public String getValue(Tag tag) throws UnsupportedPropertyRetrievalException {

        List<TagField> fields = tag.getFields(getCountFieldKey());

        // A tag with no count field gives null, not an empty string.
        if (fields.isEmpty()) return null;

        // Only the first frame is read, and it must be an ID3v2 frame or the cast fails.
        AbstractID3v2Frame trackNumberFrame = (AbstractID3v2Frame) fields.iterator().next();

        return getValue(trackNumberFrame);
    }

    @Override
    public String getValue(TagTextField textField) {

        AbstractID3v2Frame frame = (AbstractID3v2Frame) textField;

        // Body text can hold several parts split by null characters. For example, parts "", "3"
        // and "4" give "3".
        return VanillaId3v2TagFieldMapper.getFirstNonBlankValueIfNullSeparator(getFrameBodyText(frame.getBody()));
    }


    @Override
    public void set(Tag tag, String string) throws FieldDataInvalidException {

        // StringUtils.isNumeric is false for null and for "", so those values skip this branch and
        // end at the exception.
        if (StringUtils.isNumeric(string)) {
            AbstractID3v2Tag id3v2Tag = (AbstractID3v2Tag) tag;

            TagField field = id3v2Tag.createField(getCountFieldKey(), string);

            AbstractID3v2Frame id3v2Frame = (AbstractID3v2Frame) field;
            AbstractTagFrameBody body = id3v2Frame.getBody();
            // The subclass hook writes the number into the new frame's body before the frame is
            // stored.
            setFrameBodyText(body, string);


            // Clears any existing frame with this id, such as one holding "3/12", before the new
            // frame is stored.
            id3v2Tag.removeFrame(field.getId());

            tag.setField(id3v2Frame);
        } else if (string != null && string.matches("(\\d+)/(\\d+)")) {
            Pattern pattern = Pattern.compile("(\\d+)/(\\d+)");
            Matcher matcher = pattern.matcher(string);

            // The whole string has already matched, and this pattern always has two groups. So
            // "3/12" writes count "3" and total "12" as separate fields.
            while (matcher.find()) {
                if (2 == matcher.groupCount()) {
                    String count = matcher.group(1);
                    String total = matcher.group(2);

                    tag.setField(getCountFieldKey(), count);
                    tag.setField(getTotalFieldKey(), total);
                }


            }


        } else {
            throw new FieldDataInvalidException("Value is neither a number nor a count/total pair: " + string);
        }
    }

    @Override
    public void remove(Tag tag) {
        AbstractID3v2Tag id3Tag = (AbstractID3v2Tag) tag;
        // Deletion uses the subclass's ID3v2 frame id, not the count key used for reading and
        // writing.
        id3Tag.deleteField(getId3v2Key());
    }
}
