/*
 * Maps "part of set" ID3v2 fields, such as a number optionally paired with a total, between tag
 * frames and strings. Subclasses supply the field keys, the raw frame id and how text is read from
 * and written to a frame body. Reading takes the first frame for the count key. Writing accepts a
 * bare number, a number with a trailing dot, or "count/total". Any other input is rejected with
 * FieldDataInvalidException, and the message suggests the slash form when two numbers were given.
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

/**
 * Track number and disc number can contain
 * count and total. e.g. 1/12 would mean that
 * we are at position 1 of 12
 */
abstract class PartOfSetTagFieldMapper extends DefaultTextualTagFieldMapper {

    /**
     * Matches, for example, "3/12": group 1 is the count and group 2 is the total.
     */
    private final static String VALID_PART_OF_SET = "(\\d+)/(\\d+)";
    /**
     * Two digit runs with at most one non-word, non-slash character between them, such as "3-12"
     * or "3 12". It is checked only after the numeric and slash forms fail.
     */
    private final static String INVALID_PART_OF_SET = "(\\d+)[\\W&&[^/]]?(\\d+)";

    @Override
    public String getValue(Tag tag) throws UnsupportedPropertyRetrievalException {
        List<TagField> fields = tag.getFields(getCountFieldKey());
        if (fields.isEmpty()) {
            return null;
        }
        // The cast assumes an ID3v2 tag.
        AbstractID3v2Frame trackNumberFrame = (AbstractID3v2Frame) fields.iterator().next();
        return getValue((TagTextField) trackNumberFrame);
    }

    protected abstract FieldKey getCountFieldKey();

    protected abstract FieldKey getTotalFieldKey();

    protected abstract String getFrameBodyText(AbstractTagFrameBody body);

    protected abstract void setFrameBodyText(AbstractTagFrameBody body, String string);

    protected abstract String getId3v2Key();

    @Override
    public String getValue(TagTextField textField) {
        AbstractID3v2Frame frame = (AbstractID3v2Frame) textField;
        // return value from #setTracknumber
        return GenericId3v2TextualTagFieldMapper.getFirstNonBlankValueIfNullSeparator(getFrameBodyText(frame.getBody()));
    }

    @Override
    public void set(Tag tag, String string) throws FieldDataInvalidException {
        // Traced inputs: "7" is stored as "7", "7." as "7", and "3/12" sets the count to "3" and
        // the total to "12". "3-12" throws with the hint "3/12", and "abc" gets the generic
        // message.
        if (StringUtils.isNumeric(string)) {
            setTracknumber(tag, string);
            return;
        }

        if (string.matches("\\d+\\.")) {
            // strip a trailing dot after the number
            setTracknumber(tag, string.substring(0, string.length() - 1));
            return;
        }

        if (string.matches(VALID_PART_OF_SET)) {
            Matcher matcher = Pattern.compile(VALID_PART_OF_SET).matcher(string);
            while (matcher.find()) {
                if (2 == matcher.groupCount()) {
                    String count = matcher.group(1);
                    String total = matcher.group(2);
                    tag.setField(getCountFieldKey(), new String[]{count});
                    tag.setField(getTotalFieldKey(), new String[]{total});
                }
            }
            return;
        }

        if (string.matches(INVALID_PART_OF_SET)) {
            Matcher matcher = Pattern.compile(INVALID_PART_OF_SET).matcher(string);
            String msg = "Invalid value for track number. Use \"/\" to separate track number and total";
            while (matcher.find()) {
                if (2 == matcher.groupCount()) {
                    String count = matcher.group(1);
                    String total = matcher.group(2);
                    throw new FieldDataInvalidException(msg + ", i.e. \"" + count + "/" + total + "\"");
                }
            }
            throw new FieldDataInvalidException(msg + ", e.g. \"1/12\"");
        }

        throw new FieldDataInvalidException("Invalid data for " + getCountFieldKey() + ": " + string);
    }

    private void setTracknumber(Tag tag, String string) throws FieldDataInvalidException {
        // ID3v2
        AbstractID3v2Tag id3v2Tag = (AbstractID3v2Tag) tag;
        // A fresh frame is built for the count key, and its body text is then overwritten with the
        // raw string through the subclass hook.
        TagField field = id3v2Tag.createField(getCountFieldKey(), string);
        AbstractID3v2Frame id3v2Frame = ((AbstractID3v2Frame) field);
        AbstractTagFrameBody body = id3v2Frame.getBody();
        setFrameBodyText(body, string);
        // Any frame with the same id is removed first, so the new frame replaces it.
        id3v2Tag.removeFrame(field.getId());
        tag.setField(id3v2Frame);
    }

    @Override
    public void remove(Tag tag) {
        AbstractID3v2Tag id3Tag = (AbstractID3v2Tag) tag;
        // Deletes by the raw frame id, so the ID3v2.2 subclass removes "TPA" and not "TPOS".
        id3Tag.deleteField(getId3v2Key());
    }
}
