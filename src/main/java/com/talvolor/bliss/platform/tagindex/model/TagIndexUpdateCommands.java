package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.Tag;

/**
 * Commands for the two ways a tag is indexed. Multi-directional tags can be looked up by tag and
 * value as well as by storage node; uni-directional tags only by storage node.
 */
public class TagIndexUpdateCommands {

    private TagIndexUpdateCommands() {
    }

    public static TagIndexUpdateCommand multiDirectionalUpdate(final Tag tag) {
        return new TagIndexUpdateCommand() {
            @Override
            public void update(TabledTagIndexData data, StorageNodeRecord snr, String value) {
                data.storeMultiDirectional(data.addTagFieldRecord(snr, tag), value);
            }

            @Override
            public void remove(TabledTagIndexData data, TaggedRecord record) {
                data.removeMultiDirectional(record);
            }
        };
    }

    public static TagIndexUpdateCommand uniDirectionalUpdate(final Tag tag) {
        return new TagIndexUpdateCommand() {
            @Override
            public void update(TabledTagIndexData data, StorageNodeRecord snr, String value) {
                data.storeUniDirectional(data.addTagFieldRecord(snr, tag), value);
            }

            @Override
            public void remove(TabledTagIndexData data, TaggedRecord record) {
                data.removeUniDirectional(record);
            }
        };
    }
}
