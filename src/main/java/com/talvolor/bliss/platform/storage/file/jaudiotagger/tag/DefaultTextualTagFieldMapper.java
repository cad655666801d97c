/*
 * Maps one storage Tag to a jaudiotagger text field and treats empty strings as missing.
 * Subclasses supply getTag(). The generic FieldKey comes from CommonFieldKeys unless getFieldKey
 * is overridden. Mappers with no key read through doGetValue and must override setGeneric to be
 * writable.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.CommonFieldKeys;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagTextField;

public abstract class DefaultTextualTagFieldMapper implements TagFieldMapper<String> {

	@Override
    public String getValue(Tag tag) throws UnsupportedPropertyRetrievalException {
        if (tag == null) return null;
        String val = getFieldKey() != null ? getValueWithGeneric(tag) : doGetValue(tag);
        // A null or empty value becomes null. For example, "" becomes null and "Rock" is returned
        // unchanged.
        return val == null ? val : val.length() > 0 ? val : null;
    }
	
	protected String doGetValue(Tag tag) {
		return getValueWithGeneric(tag);
	}

	protected String getValueWithGeneric(Tag tag) {
		FieldKey fieldKey = getFieldKey();
		// Falls back to the FieldKey constant whose name equals the tag's enum name.
		if (fieldKey == null) fieldKey = FieldKey.valueOf(getTag().name());
		if (fieldKey == null) throw new IllegalArgumentException("Field " + getTag().name() + " could not be translated to a generic field key");
		int numFields = tag.getFields(fieldKey).size();
		String val = null;
		// Stops at the first non-empty value. For example, fields "" and "2001" give "2001". If
		// every field is empty, val ends as "", which getValue then turns into null.
		for (int i = 0; i < numFields && (val == null || val.isEmpty()); i++) {
		    val = tag.getValue(fieldKey, i);
		}
		// Reached only when the tag has no fields for this key.
		if (val == null) {
		    String first = tag != null ? tag.getFirst(fieldKey) : null;
		    val = first != null ? (first.length() > 0 ? first : null) : null;
		}
		return val;
	}

	protected FieldKey getFieldKey() {
		return CommonFieldKeys.forTag(getTag());
	}

	public String getValue(TagTextField textField) {
		String content = textField.getContent();
		// An empty content string is returned as null, matching getValue(Tag).
		return content == null ? null : content.length() < 1 ? null : content;
	}
	
	@Override
	public void remove(Tag tag) {
		// Deletes every field stored under the key, not just the first.
		tag.deleteField(getFieldKey());
	}

	@Override
	public void set(Tag fileTag, String value) throws FieldDataInvalidException, StorageNodeStoreException {
		FieldKey fieldKey = getFieldKey();
		if (fieldKey != null) {
			// setField replaces the existing values for this key in the file's tag.
			fileTag.setField(fieldKey, value);
		} else {
			setGeneric(fileTag, value);
		}
	}

	protected void setGeneric(Tag fileTag, String value) throws FieldDataInvalidException {
		throw new UnsupportedOperationException("Generic field " + getTag() + " is not supported in " + fileTag.getClass().getSimpleName()); 
	}

	@Override
	public TagSupport isSupported() {
		return TagSupport.OK;
	}

}
