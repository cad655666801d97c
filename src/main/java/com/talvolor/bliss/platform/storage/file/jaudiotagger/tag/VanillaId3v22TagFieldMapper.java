/*
 * Resolves platform tags to ID3v2.2 fields by name. setGeneric creates a field from the
 * ID3v22FieldKey constant whose enum name equals the tag's name. findId3v2FieldKey scans the
 * ID3v2.2 keys for one whose field name equals the tag's name and converts it to a generic
 * FieldKey. The base class calls findId3v2FieldKey only when it has no field key of its own.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Optional;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v22FieldKey;
import org.jaudiotagger.tag.id3.ID3v22Frames;
import org.jaudiotagger.tag.id3.ID3v22Tag;

public class VanillaId3v22TagFieldMapper extends VanillaId3v2TagFieldMapper {
    public VanillaId3v22TagFieldMapper(Tag tag) {
        super(tag);
    }

    @Override
    protected void setGeneric(org.jaudiotagger.tag.Tag fileTag, String value) throws FieldDataInvalidException {
        // Enum.valueOf throws IllegalArgumentException when no constant has exactly the tag's
        // name. The cast requires an ID3v22Tag.
        fileTag.setField(((ID3v22Tag) fileTag).createField(ID3v22FieldKey.valueOf(getTag().name()), value));
    }

    @Override
    protected Optional<FieldKey> findId3v2FieldKey(Tag name) {
        for (ID3v22FieldKey fieldKey : ID3v22FieldKey.values()) {
            // This matches on field names, not on constant names as setGeneric does. The first
            // match in enum order wins.
            if (fieldKey.getFieldName().equals(name.name())) {
                return Optional.of(ID3v22Frames.getInstanceOf().getGenericKeyFromId3(fieldKey));

            }
        }
        // An absent result makes the base class's set throw StorageNodeStoreException.
        return Optional.absent();
    }
}
