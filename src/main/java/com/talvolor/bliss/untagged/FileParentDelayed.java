/*
 * Serves as an element of a delay queue. getDelay counts down to the due time, reset moves the due
 * time forward by the fixed delay, and update merges another entry's nodes into this one. The
 * folder key is computed once from the first nodes and update does not change it.
 */
package com.talvolor.bliss.untagged;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.concurrent.ResettableDelayed;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Untagged nodes of one folder, due a while after they were last reported so that a folder being
 * filled is handled once. Equal for the same folder; a later report adds its nodes.
 */
public class FileParentDelayed implements ResettableDelayed {
    /**
     * Five seconds in milliseconds, added to the current time at creation and on each reset.
     */
    static final long DELAY_MILLIS = 5000;

    public volatile ImmutableList<StorageNode> nodes;
    private final UntaggedFilesParent parent;
    private volatile long dueMillis;

    private FileParentDelayed(ImmutableList<StorageNode> nodes) {
        this.nodes = nodes;
        this.parent = UntaggedStorageNodesParent.create(nodes);
        this.dueMillis = System.currentTimeMillis() + DELAY_MILLIS;
    }

    public static FileParentDelayed forNodes(ImmutableList<StorageNode> nodes) {
        return new FileParentDelayed(nodes);
    }

    public void update(ResettableDelayed delayed) {
        // The set drops nodes held by both and keeps first-seen order, so [a,b] merged with [b,c]
        // gives [a,b,c]. Any other ResettableDelayed type fails the cast.
        nodes = ImmutableSet.<StorageNode>builder().addAll(nodes).addAll(((FileParentDelayed) delayed).nodes).build().asList();
    }

    public void reset() {
        dueMillis = System.currentTimeMillis() + DELAY_MILLIS;
    }

    public long getDelay(TimeUnit unit) {
        // Negative once the due time has passed, which marks the entry as expired.
        return unit.convert(dueMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public int compareTo(Delayed o) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileParentDelayed && parent.equals(((FileParentDelayed) obj).parent);
    }

    @Override
    public int hashCode() {
        return parent.hashCode();
    }

    @Override
    public String toString() {
        return "FileParentDelayed[" + parent.parent + ": " + nodes + "]";
    }
}
