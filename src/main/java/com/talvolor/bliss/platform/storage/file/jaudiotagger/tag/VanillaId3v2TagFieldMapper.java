/*
 * Base for ID3v2 text mappers, which trims values read through the generic mapper and chooses the
 * key used for writing. A read value may hold several null-separated parts, and only the first
 * non-blank part is returned. A write uses the mapper's own field key when there is one. Otherwise
 * it asks the version subclass to search its key enum, and it throws StorageNodeStoreException if
 * neither gives a key.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.collections.StringPredicates;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.util.List;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.datatype.TextEncodedStringSizeTerminated;

public abstract class VanillaId3v2TagFieldMapper extends GenericTextualTagFieldMapper {


    public VanillaId3v2TagFieldMapper(Tag tag) {
        super(tag);
    }

    @Override
    public String getValue(TagTextField textField) {
        final String value = super.getValue(textField);

        // A null value from the generic mapper is passed straight through without splitting.
        if (null == value) return null;

        return getFirstNonBlankValueIfNullSeparator(value);
    }

    /**
     * PartOfSetTagFieldMapper shares this helper for frame body text, which is why it is static.
     */
    protected static String getFirstNonBlankValueIfNullSeparator(String value) {
        List<String> values = TextEncodedStringSizeTerminated.splitByNullSeperator(value);

        // For example, parts "", " " and "Rock" give "Rock". If every part is blank, or there are
        // no parts, the result is null.
        value = Iterables.getFirst(Iterables.filter(values, StringPredicates.nonBlankString()), null);

        return null != value ? (value.length() > 0 ? value : null) : value;
    }


    @Override
    public void set(org.jaudiotagger.tag.Tag fileTag, String value) throws FieldDataInvalidException, StorageNodeStoreException {

        // getFieldKey may return null. fromNullable turns that into absent, so the subclass
        // fallback runs.
        Optional<FieldKey> fieldKey = Optional.fromNullable(getFieldKey());

        if (!fieldKey.isPresent()) {
            fieldKey = findId3v2FieldKey(getTag());
        }

        if (fieldKey.isPresent()) {
            fileTag.setField(fieldKey.get(), value);
        } else {
            throw new StorageNodeStoreException("Didn't know which tag to set for " + getTag().name());
        }
    }

    /**
     * Subclasses search their ID3v2 version's key enum for a field name equal to the tag's name.
     */
    protected abstract Optional<FieldKey> findId3v2FieldKey(Tag name);
}
