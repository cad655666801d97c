package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Makes in-memory storage nodes whose properties are set on them rather than read from a file; it takes
 * every file.
 */
public class MutablePropertyStorageNodeFactory implements StorageNodeFactory {

    @Override
    public StorageNode createNode(File root, File relative) {
        return new MutablePropertyStorageNode(root.getPath(), relative.getPath());
    }

    @Override
    public StorageNode createNode(URI identifier) {
        return new MutablePropertyStorageNode(identifier);
    }

    @Override
    public IOFileFilter getFileFilter() {
        return TrueFileFilter.TRUE;
    }
}
