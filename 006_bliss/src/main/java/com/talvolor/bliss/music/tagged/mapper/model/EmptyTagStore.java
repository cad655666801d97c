/*
 * A TagIndex that holds nothing, for places that need an index but have no data. Listener
 * registration, storing, deleting, clearing, dumping, shutdown and interrupts all do nothing.
 * Queries return empty results, quiet store and delete report no updates, and cloning gives back
 * the shared instance, so no state is ever kept.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.query.TagStoreQueryResultsImpl;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform.tagindex.model.TagStoreListener;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;
import com.talvolor.bliss.platform.tagindex.model.TagStoreStorageException;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValueListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

public class EmptyTagStore implements TagIndex {

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    public static EmptyTagStore INSTANCE = new EmptyTagStore();

    private EmptyTagStore() {
    }

    @Override
    public void addTagStoreListener(TagStoreListener listener) {
        // no op
    }

    @Override
    public void addTagStoreValueListener(TagStoreValueListener listener) {
        // no op
    }

    @Override
    public void clear() {
        // no op
    }

    @Override
    public void delete(StorageNode storageNode) {
        // no op
    }

    public void delete(TagStoreValue value) {
    // no op
    }

    @Override
    public <Element> TagStoreQueryResults<Element> retrieve(TagStoreQuery<Element> query) {
        // A new empty result is built on each call, whatever the query asks for.
        return new TagStoreQueryResultsImpl<Element>(Collections.<Element> emptySet());
    }

    @Override
    public void store(StorageNode... storageNode) {
    // no op
    }

    @Override
    public void shutdown() {
    // no op
    }

    @Override
    public void dump(Writer writer) {
    // no op
    }

    @Override
    public void dump(OutputStream outputStream) throws IOException {
        // no op
    }

    @Override
    public List<StorageNodeUpdate> storeQuietly(StorageNode... storageNode) throws TagStoreStorageException {
        // An empty list tells the caller no node changed, so nothing downstream reacts.
        return Collections.emptyList();
    }

    @Override
    public List<StorageNodeUpdate> deleteQuietly(StorageNode[] storageNode) {
        // As with storeQuietly, no updates are reported.
        return Collections.emptyList();
    }

    @Override
    public TagIndex clone(File targetFile) throws IOException {
        // The target file is ignored; nothing is written and no new index is made.
        return INSTANCE;
    }

    @Override
    public void interruptBegin() {
        // no op
    }

    @Override
    public void interruptEnd() {
        // no op
    }

}
