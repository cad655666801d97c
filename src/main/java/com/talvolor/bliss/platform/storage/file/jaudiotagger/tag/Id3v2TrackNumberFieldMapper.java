/*
 * Maps the platform track-number tag onto the ID3v2 TRCK frame of jaudiotagger tags. Reads take
 * the body text of the first TRACK field and pass it to a helper that picks one non-blank value.
 * Writes accept two forms. A plain number is stored as the text of a freshly built frame. An "n/m"
 * pair is split into track number and track total.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTRCK;

public class Id3v2TrackNumberFieldMapper extends DefaultTextualTagFieldMapper {

    /**
     * Single shared instance; the private constructor means no other instances are created.
     */
    public static final DefaultTextualTagFieldMapper INSTANCE = new Id3v2TrackNumberFieldMapper();

    private Id3v2TrackNumberFieldMapper() {}

    @Override
    public Tag getTag() {
        return CommonTags.TRACK_NUMBER;
    }

    @Override
    public String getValue(org.jaudiotagger.tag.Tag tag) throws UnsupportedPropertyRetrievalException {
        List<TagField> fields = tag.getFields(FieldKey.TRACK);
        // No TRACK field yields null, which JaudioTaggerTag neither caches nor passes to a
        // visitor.
        if (fields.isEmpty()) {
            return null;
        }

        // Only the first TRACK field is read, and the cast requires the tag to hold ID3v2 frames.
        AbstractID3v2Frame trackNumberFrame = (AbstractID3v2Frame) fields.iterator().next();
        return getValue(trackNumberFrame);
    }

    @Override
    public String getValue(TagTextField textField) {
        // The field must be an ID3v2 frame whose body is a TRCK body, otherwise these casts throw
        // ClassCastException.
        AbstractID3v2Frame trackNumberFrame = (AbstractID3v2Frame) textField;
        FrameBodyTRCK frameBodyTrck = (FrameBodyTRCK) trackNumberFrame.getBody();
        return VanillaId3v2TagFieldMapper.getFirstNonBlankValueIfNullSeparator(frameBodyTrck.getText());
    }
 
    @Override
    public void set(org.jaudiotagger.tag.Tag tag, String string) throws FieldDataInvalidException {
        // Plain digit strings such as "7" take this branch.
        if(StringUtils.isNumeric(string)){
            AbstractID3v2Tag id3v2Tag = ((AbstractID3v2Tag) tag);
            TagField field = id3v2Tag.createField(FieldKey.TRACK, string);
            AbstractID3v2Frame id3v2Frame = ((AbstractID3v2Frame) field);
            AbstractTagFrameBody body = id3v2Frame.getBody();
            FrameBodyTRCK trackFrameBody = (FrameBodyTRCK) body;
            trackFrameBody.setText(string);
            // Any frame already stored under the TRCK id is removed before the new frame is set,
            // so the new frame takes its place.
            id3v2Tag.removeFrame(field.getId());
            tag.setField(id3v2Frame);
            return;
        } else if (string.matches("(\\d+)/(\\d+)")) { 
            
            // Example: "3/12" sets TRACK to "3" and TRACK_TOTAL to "12"; since the whole string
            // already matched, find succeeds once.
            Pattern p = Pattern.compile("(\\d+)/(\\d+)");
            Matcher m = p.matcher(string);
            while (m.find()){
                if(2 == m.groupCount()) {
                    String trackNum = m.group(1); 
                    String total = m.group(2);
                    tag.setField(FieldKey.TRACK, trackNum);
                    tag.setField(FieldKey.TRACK_TOTAL, total);
                }
            }
            return;

        } else {
            // Anything else, such as "3 of 12" or "A", is rejected without changing the tag.
            throw new FieldDataInvalidException("Track number must be a number or number/number: " + string);
        }

    }

}
