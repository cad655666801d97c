/*
 * Maps a tag to ID3v2 text fields. It reads the first non-blank part of a null-separated value,
 * and it writes through the generic FieldKey of the mapped tag.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.collections.StringPredicates;
import com.google.common.collect.Iterables;

import java.util.List;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.datatype.TextEncodedStringSizeTerminated;

public class VanillaId3v2TagFieldMapper extends GenericTextualTagFieldMapper {

	public VanillaId3v2TagFieldMapper(final Tag tag) {
		super(tag);
	}

	@Override
	public String getValue(final TagTextField textField) {
		final String value = super.getValue(textField);
		// A null from the parent is passed through, so absent fields stay null rather than
		// becoming empty.
		if (value == null) {
			return null;
		} else {
			return getFirstNonBlankValueIfNullSeparator(value);
		}
	}

	/**
	 * Splits the value on null separators and returns the first non-blank part, or null if there is none.
	 */
	protected static String getFirstNonBlankValueIfNullSeparator(final String value) {
		final List<String> values = TextEncodedStringSizeTerminated.splitByNullSeperator(value);
		// Blank parts are skipped, so a value whose first part is blank yields the first later
		// non-blank part, or null when all parts are blank.
		final String first = Iterables.getFirst(Iterables.filter(values, StringPredicates.nonBlankString()), null);
		return first == null ? first : first.length() > 0 ? first : null;
	}

	@Override
	public void set(final org.jaudiotagger.tag.Tag fileTag, final String value) throws FieldDataInvalidException {
		final FieldKey fieldKey = getFieldKey();
		// When the mapped tag has no FieldKey, set does nothing and raises no error.
		if (fieldKey != null) {
			fileTag.setField(fieldKey, value);
		}
	}

}
