package com.talvolor.bliss.platform.tagindex.model;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * Keeps the stored, unchanged and deleted values of one storage node's update. A stored value
 * equal to one already indexed is unchanged; otherwise the node's other values of that tag not
 * stored in this update are deleted and the new value is added. Only multi-directional values
 * (the tags of albums, artists, tracks, years and genres) are reported as stored, unchanged or
 * deleted.
 */
public abstract class AbstractTabledTagIndexData implements TabledTagIndexData {

    private final Set<TaggedRecord> stored = Sets.newLinkedHashSet();
    private final Set<TaggedRecord> unchanged = Sets.newLinkedHashSet();
    private final Set<TaggedRecord> deleted = Sets.newLinkedHashSet();
    private final Set<TaggedRecord> uniDirectionalSeen = Sets.newHashSet();

    @Override
    public void storeMultiDirectional(TagFieldRecord tfr, String value) {
        TaggedRecord record = new TaggedRecord(tfr, value);
        Collection<TaggedRecord> extant = getExtantTaggedRecords(tfr);
        if (extant.contains(record)) {
            unchanged.add(record);
            return;
        }
        for (TaggedRecord old : extant) {
            if (!seen(old)) {
                deleteMultiDirectionalRecords(tfr, old);
                addDeletedValue(old);
            }
        }
        addMultiDirectionalTagRecords(tfr, record);
        stored.add(record);
    }

    @Override
    public void storeUniDirectional(TagFieldRecord tfr, String value) {
        TaggedRecord record = new TaggedRecord(tfr, value);
        Collection<TaggedRecord> extant = getExtantTaggedRecords(tfr);
        if (!extant.contains(record)) {
            for (TaggedRecord old : extant) {
                if (!uniDirectionalSeen.contains(old)) {
                    deleteUniDirectionalRecords(tfr, old);
                }
            }
            addUniDirectionalTagRecords(tfr, record);
        }
        uniDirectionalSeen.add(record);
    }

    private boolean seen(TaggedRecord record) {
        return stored.contains(record) || unchanged.contains(record);
    }

    protected void addDeletedValue(TaggedRecord record) {
        deleted.add(record);
    }

    @Override
    public TaggedRecord[] getStoredValues() {
        return stored.toArray(new TaggedRecord[stored.size()]);
    }

    @Override
    public TaggedRecord[] getUnchangedValues() {
        return unchanged.toArray(new TaggedRecord[unchanged.size()]);
    }

    @Override
    public TaggedRecord[] getDeletedValues() {
        return deleted.toArray(new TaggedRecord[deleted.size()]);
    }

    /**
     * The values of the field that the index holds now.
     */
    protected abstract Collection<TaggedRecord> getExtantTaggedRecords(TagFieldRecord tfr);

    protected abstract void addMultiDirectionalTagRecords(TagFieldRecord tfr, TaggedRecord record);

    protected abstract void addUniDirectionalTagRecords(TagFieldRecord tfr, TaggedRecord record);

    protected abstract void deleteMultiDirectionalRecords(TagFieldRecord tfr, TaggedRecord record);

    protected abstract void deleteUniDirectionalRecords(TagFieldRecord tfr, TaggedRecord record);
}
