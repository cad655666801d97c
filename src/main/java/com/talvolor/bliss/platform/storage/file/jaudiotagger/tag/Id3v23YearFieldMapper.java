/*
 * Writes the year to an ID3v2.3 tag after deleting the "TDAT" and "TYERTDAT" frames, so no older
 * date data remains beside the new year. Reads are inherited.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v23Tag;

public class Id3v23YearFieldMapper extends DefaultTextualTagFieldMapper {

	public static final DefaultTextualTagFieldMapper INSTANCE = new Id3v23YearFieldMapper();

	private Id3v23YearFieldMapper() {
		// private constructor to force instance
	}

	@Override
	public Tag getTag() {
		return CommonTags.YEAR;
	}

	@Override
	public void set(org.jaudiotagger.tag.Tag fileTag, String value) throws FieldDataInvalidException, StorageNodeStoreException {
		FieldKey fieldKey = getFieldKey();
		// delete all associated Tags
		ID3v23Tag id3v23Tag = (ID3v23Tag) fileTag;
		// Both frames are removed before the write, so the year set below is the only date-related
		// data left.
		id3v23Tag.removeFrame("TDAT");
		id3v23Tag.removeFrame("TYERTDAT");
		id3v23Tag.setField(fieldKey, value);
	}

}
