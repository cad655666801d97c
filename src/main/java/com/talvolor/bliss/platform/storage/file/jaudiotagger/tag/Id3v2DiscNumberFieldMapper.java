/*
 * Disc-number mapping for ID3v2 tags. It reads and writes the TPOS frame text and splits
 * "count/total" input into the DISC_NO and DISC_TOTAL keys. The parsing and validation come from
 * the part-of-set base class. A subclass changes only the raw frame id, for ID3v2.2.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTPOS;

public class Id3v2DiscNumberFieldMapper extends PartOfSetTagFieldMapper {
    public static final DefaultTextualTagFieldMapper INSTANCE = new Id3v2DiscNumberFieldMapper();

    /**
     * Protected, so the ID3v2.2 subclass can extend it while callers use the INSTANCE singletons.
     */
    protected Id3v2DiscNumberFieldMapper() {
    }

    @Override
    public Tag getTag() {
        return CommonTags.DISC_NUMBER;
    }

    @Override
    protected FieldKey getCountFieldKey() {
        return FieldKey.DISC_NO;
    }

    @Override
    protected FieldKey getTotalFieldKey() {
        return FieldKey.DISC_TOTAL;
    }

    @Override
    protected String getFrameBodyText(AbstractTagFrameBody body) {
        // The cast fails with ClassCastException unless the body is a TPOS body.
        FrameBodyTPOS frameBodyTrck = (FrameBodyTPOS) body;
        return frameBodyTrck.getText();
    }

    @Override
    protected void setFrameBodyText(AbstractTagFrameBody body, String string) {
        FrameBodyTPOS trackFrameBody = (FrameBodyTPOS) body;
        trackFrameBody.setText(string);
    }

    @Override
    protected String getId3v2Key() {
        // Used when removing the field by raw frame id.
        return "TPOS";
    }
}
