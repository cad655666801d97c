package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

/**
 * ID3v2.2 has different key for Disc number - TPA
 */
public class Id3v22DiscNumberFieldMapper extends Id3v2DiscNumberFieldMapper {
    /**
     * Inherits all of its parsing from the ID3v2 disc number mapper. Only the frame key used for
     * removal differs.
     */
    public static final DefaultTextualTagFieldMapper INSTANCE = new Id3v22DiscNumberFieldMapper();

    @Override
    protected String getId3v2Key() {
        return "TPA";
    }
}
