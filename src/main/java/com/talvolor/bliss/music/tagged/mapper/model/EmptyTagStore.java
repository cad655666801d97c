/*
 * Implements TagIndex as a store that holds nothing. Writes, deletes, clears and listener
 * registrations are ignored, and every query returns empty results. It is used through the shared
 * INSTANCE, and the private constructor leaves that as the only instance this class creates. clone
 * returns that same instance and creates nothing at the given file.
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
    
    public static EmptyTagStore INSTANCE = new EmptyTagStore();
    
    private EmptyTagStore() {
    }

    @Override
    public void addTagStoreListener(TagStoreListener l) {
    }

    @Override
    public void addTagStoreValueListener(TagStoreValueListener l) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void delete(StorageNode name) {
    }

    public void delete(TagStoreValue value) {
    }

    @Override
    public <Element> TagStoreQueryResults<Element> retrieve(TagStoreQuery<Element> query) {
        // Builds a new empty result on each call, whatever the query asks for.
        return new TagStoreQueryResultsImpl<Element>(Collections.<Element>emptySet());
    }

    @Override
    public void store(StorageNode... sn) {
    }
    
    @Override
    public void store(Iterable<? extends StorageNode> sns, Iterable<? extends TagStoreValueListener> listener) throws TagStoreStorageException {
        
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void dump(Writer writer) {
    }

    @Override
    public void dump(OutputStream outstream) throws IOException {
    }

    @Override
    public List<StorageNodeUpdate> storeQuietly(StorageNode... sns) throws TagStoreStorageException {
        return Collections.emptyList();
    }

    @Override
    public List<StorageNodeUpdate> deleteQuietly(StorageNode[] sns) {
        return Collections.emptyList();
    }

    @Override
    public TagIndex clone(File cloned) throws IOException {
        return INSTANCE;
    }

    @Override
    public void interruptBegin() {
    }

    @Override
    public void interruptEnd() {
    }

}
