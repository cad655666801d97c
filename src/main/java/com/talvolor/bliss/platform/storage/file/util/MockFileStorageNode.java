/*
 * Test helper that keeps a real file's path and identity from FileStorageNode but answers property
 * and artwork calls from an in-memory node. It can also be told to throw a chosen runtime
 * exception whenever a given tag is read. Methods not overridden here, such as removeProperty and
 * supports, still throw from FileStorageNode.
 */
package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Underpins a FileStorageNode with mutable storage which can be used to set
 * properties on a StorageNode that already exists
 */
public class MockFileStorageNode extends FileStorageNode {

    /**
     * Built from '/' and the file's path as given, so it does not use the root computed by the
     * superclass.
     */
    private MutablePropertyStorageNode inMemory;
    /**
     * Holds one exception per tag; registering again for the same tag replaces the earlier one.
     */
    private Map<Tag, RuntimeException> toThrowWhenGetProperty = Maps.newHashMap();

    public MockFileStorageNode(File file) {
        super(file);
        inMemory = new MutablePropertyStorageNode("/", file.getPath());
    }

    public void throwWhenGetProperty(RuntimeException toThrow, Tag tag) {
        toThrowWhenGetProperty.put(tag, toThrow);
    }
    @Override
    public String getProperty(Tag key) throws UnsupportedPropertyRetrievalException {
        // A registered exception takes precedence over any stored value and is thrown again on
        // every read of that tag.
        if (toThrowWhenGetProperty.containsKey(key)) {
            throw toThrowWhenGetProperty.get(key);
        }

        return inMemory.getProperty(key);
    }

    @Override
    public void setProperty(Tag key, String property) {
        inMemory.setProperty(key, property);
    }

    @Override
    public Map<String, String> getProperties() {
        return inMemory.getProperties();
    }

    @Override
    public void visitEntityProperties(PropertyVisitor visitor) {
        inMemory.visitEntityProperties(visitor);
    }

    @Override
    public void setArtwork(List<? extends Artwork> artwork) throws StorageNodeStoreException {
        inMemory.setArtwork(artwork);
    }

    @Override
    public List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException {
        return inMemory.getArtwork();
    }
}
