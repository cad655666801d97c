package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * This class provides sensible default's for {@link #equals(Object)} as well as toString.
 *
 */
public abstract class IdentifiedStorageNode implements StorageNode, Serializable {

    private static final Logger LOG = Logger.getLogger(IdentifiedStorageNode.class);

    protected final String lib;
    protected final String rel;

    /**
     * Creates an IdentifiedStorageNode with the given library and relative path.
     * @param library
     * @param relative
     */
    public IdentifiedStorageNode(String library, String relative) {
        this.lib = library;
        this.rel = relative;
    }

    @Override
    public final URI getIdentifer() {
        // Built by joining library and relative path as files, so the URI is absolute. Equality
        // below compares lib and rel, not this URI, so two different splits that name the same
        // file are unequal. A node of another scheme is identified as <scheme>:<library><relative>.
        if (!"file".equals(getScheme())) {
            return UriUtils.createHierarchicalQuietlyWithoutHost(getScheme(), new File(this.lib, this.rel).getPath(), null);
        }
        return new File(this.lib, this.rel).toURI();
    }

    protected String getScheme() {
        return "file";
    }

    protected String getRelativePathParent() {
        return getRelativePathParent(this.rel);
    }

    /**
     * Given a relative path, this method will provide the parent directory with an appended {@link File#separator}.
     * @return
     */
    public static String getRelativePathParent(String path) {
        // For "a/b.mp3" this returns "a/" when the separator is '/'. For "b.mp3", which has no
        // parent, it returns the separator alone.
        String parentPath = new File(path).getParent();

        if (parentPath == null) {
            return File.separator;
        } else {
            return parentPath.endsWith(File.separator) ? parentPath : (parentPath + File.separator);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Any subclass can equal any other when library and relative path match. Both equals and
        // hashCode are final, so this rule holds for every subclass.
        if (!(obj instanceof IdentifiedStorageNode)) {
            return false;
        }

        IdentifiedStorageNode compare = (IdentifiedStorageNode) obj;
        return new EqualsBuilder().append(this.lib, compare.lib).
                append(this.rel, compare.rel).isEquals();
    }

    @Override
    public final int hashCode() {
        return new HashCodeBuilder().append(this.lib).append(this.rel).toHashCode();
    }

    @Override
    public final String toString() {
        return new ToStringBuilder(this).append(getIdentifer())
                .append(this.lib).append(this.rel).toString();
    }

    @Override
    public boolean sharesParentWith(StorageNode... nodes) {
        URI uri = getIdentifer();

        // An empty argument list returns true. Each node must be hierarchical, share this scheme
        // and have the same text before its last '/'. For example, "file:/music/a/b.mp3" gives
        // "/music/a".
        for (StorageNode sn : nodes) {
            URI compareId = sn.getIdentifer();

            if (compareId.isOpaque()) {
                return false;
            }

            if (!new EqualsBuilder().append(uri.getScheme(), compareId.getScheme())
                    .isEquals()) {
                return false;
            }

            String comparePath = StringUtils.substringBeforeLast(compareId.getSchemeSpecificPart(), "/");
            String thisPath = StringUtils.substringBeforeLast(uri.getSchemeSpecificPart(), "/");

            if (!comparePath.equals(thisPath)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public File getLibraryRelativePath() {
        return new File(this.rel);
    }

    @Override
    public File getLibraryPath() {
        return new File(this.lib);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public void moveTo(StorageNode storageNode) throws IOException,
            StorageNodeStoreException {
        if (equals(storageNode)) {
            return;
        }
        Set<Map.Entry<String, String>> entrySet = getProperties().entrySet();

        // Each key must be accepted by Tag.valueOf. Every property is written to the target and
        // then removed here, so a failure part way leaves the earlier ones already moved.
        for (Map.Entry<String, String> entry : entrySet) {
            Tag tag = Tag.valueOf(entry.getKey());
            storageNode.setProperty(tag, entry.getValue());
            removeProperty(tag);
        }
    }

    /**
     * Default implementation is to do nothing.
     * {@inheritDoc}
     */
    @Override
    public void flushCache() {

    }

    @Override
    public long getDuration() {
        return 0;
    }

    /**
     * Default implementation is to do nothing.
     * {@inheritDoc}
     */
    @Override
    public void delete() throws IOException {
    }
}
