/*
 * Null-object StorageNode that stands for no node. Reads return null, empty collections, zero or
 * false; writes, moves and deletes do nothing; and supports accepts every tag. A single shared
 * instance is exposed and the constructor is private.
 */
package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.PropertyContainer;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class NullStorageNode implements StorageNode {

    /**
     * Because the constructor is private this is the only instance, so comparing a node by
     * identity with INSTANCE detects it.
     */
    public static final StorageNode INSTANCE = new NullStorageNode();

    private NullStorageNode() {
    }

    public String getContainerType() throws IOException {
        return "";
    }

    @Override
    public String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException {
        // Returns null instead of throwing UnsupportedPropertyRetrievalException, so callers get
        // no value rather than an error.
        return null;
    }

    @Override
    public Map<String, String> getProperties() throws IOException {
        return ImmutableMap.of();
    }

    @Override
    public void visitEntityProperties(PropertyVisitor visitor) throws IOException {
        // do nothing
    }

    @Override
    public void removeProperty(Tag tag) throws IOException, StorageNodeStoreException {
        // do nothing
    }

    @Override
    public void setProperty(Tag key, String property) throws StorageNodeStoreException, IOException {
        // do nothing
    }

    @Override
    public URI getIdentifer() {
        // Identifier, library path and relative path are all null, so callers that take a
        // StorageNode of unknown kind must handle null here.
        return null;
    }

    @Override
    public File getLibraryRelativePath() {
        return null;
    }

    @Override
    public File getLibraryPath() {
        return null;
    }

    public void replaceArtworkOfSameType(Artwork artwork) throws IOException, StorageNodeStoreException {
        // do nothing
    }

    public void setArtwork(List<? extends Artwork> artwork) throws IOException, StorageNodeStoreException {
        // do nothing
    }

    public List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException {
        return ImmutableList.of();
    }

    @Override
    public boolean sharesParentWith(StorageNode... nodes) {
        // Reports no shared parent even for an empty argument list, whereas FileStorageNode
        // returns true in that case.
        return false;
    }

    @Override
    public StorageNode getParent() {
        // Returns itself, so walking up through getParent never reaches a different node.
        return this;
    }

    @Override
    public TagSupport supports(Tag tag) throws IOException {
        // Every tag is reported as supported, consistent with setProperty accepting and discarding
        // any value.
        return TagSupport.OK;
    }

    @Override
    public boolean exists() {
        // Always false, so a destination check such as the one in ImmediateFilesystemAccess never
        // finds this node present.
        return false;
    }

    @Override
    public void moveTo(StorageNode storageNode) throws IOException, StorageNodeStoreException {
        // do nothing
    }

    @Override
    public void flushCache() {
        // do nothing
    }

    public Iterable<PropertyContainer> getPropertyContainers() throws IOException {
        return ImmutableList.of();
    }

    @Override
    public void addPropertyContainer(String propContainerType) throws IOException, StorageNodeStoreException {
        // do nothing
    }

    @Override
    public long getDuration() {
        // Zero duration, whereas FileStorageNode throws IllegalStateException for the same call.
        return 0;
    }

    @Override
    public void delete() throws IOException {
        // do nothing
    }

}
