/*
 * Represents one file on disk as a StorageNode built from a root directory string and a path
 * relative to it. getFile joins the two, and existence, identifier, move and delete all go through
 * it. Metadata, artwork and tag operations throw, while cache flushing and adding property
 * containers are ignored. Equality, hashing and the serialized form depend only on root and
 * fileName, and readExternal must read the fields in the order writeExternal writes them.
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
import com.talvolor.bliss.platform.storage.model.IdentifiedStorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodeContainer;
import com.talvolor.util.FilenameUtils;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FileStorageNode implements StorageNode, Externalizable {

    /**
     * Value that getContainerType returns for every instance.
     */
    private static final String CONTAINER_TYPE = "file";

    /**
     * Path of the file, relative to root when root is non-empty, and used on its own when root is
     * empty.
     */
    private String fileName;
    /**
     * Absolute directory path, or an empty string when the two-argument constructor gets a null
     * root; interned, so equal roots share one String instance.
     */
    private String root;

    public FileStorageNode() {
        // Needed by Externalizable; fields are filled in by readExternal.
    }

    public FileStorageNode(File file) {
        // Splits the file into a parent root and a relative path using the project's
        // FilenameUtils, then delegates to the two-argument constructor.
        this(FilenameUtils.getPathParent(file), FilenameUtils.relativise(file));
    }

    public FileStorageNode(File root, File fileForNode) {
        // The root is made absolute. When commons-io finds a non-zero prefix, such as a leading
        // slash or drive letter, it is also normalized, so '/music/./songs' becomes
        // '/music/songs'.
        this.root = (null != root ? (org.apache.commons.io.FilenameUtils.getPrefixLength(root.getAbsolutePath()) > 0 ? org.apache.commons.io.FilenameUtils.normalize(root.getAbsolutePath()).intern() : root.getAbsolutePath().intern()) : "");
        // The relative part is stored as given, with no normalization.
        this.fileName = fileForNode.getPath();
    }

    protected File getFile() {
        // With root '/music' and fileName 'a/b.mp3' this yields '/music/a/b.mp3'. With an empty
        // root, fileName is resolved on its own, against the working directory if it is relative.
        if (null != root && !root.isEmpty()) {
            return new File(root, fileName);
        }
        return new File(fileName);
    }

    protected File getRelativeFile() {
        return new File(fileName);
    }

    @Override
    public File getLibraryPath() {
        // Built from the root string, so a node created with a null root returns a File with an
        // empty path.
        return new File(root);
    }

    @Override
    public String getProperty(Tag key) throws IOException, UnsupportedPropertyRetrievalException {
        throw new UnsupportedPropertyRetrievalException(getClass().getSimpleName() + " has no metadata");
    }

    @Override
    public Map<String, String> getProperties() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void visitEntityProperties(PropertyVisitor visitor) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeProperty(Tag tag) throws StorageNodeStoreException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public TagSupport supports(Tag tag)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean sharesParentWith(StorageNode... nodes) {
        // Returns true only if every given node has this node's URI scheme and a parent directory
        // equal to this file's parent; an empty argument list returns true.
        for (StorageNode storageNode : nodes) {
            URI identifer = storageNode.getIdentifer();
            URI thisIdentifer = getIdentifer();
            // This node's URI always comes from File.toURI, so passing the scheme check means new
            // File(identifer) below receives the file URI it requires.
            if (!identifer.getScheme().equals(thisIdentifer.getScheme())) {
                return false;
            }
            File compareFile = new File(identifer);
            // File.equals compares abstract pathnames, so parents match by path text and links are
            // not resolved.
            if (!compareFile.getParentFile().equals(getFile().getParentFile())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public URI getIdentifer() {
        // File.toURI makes the path absolute, so the identifier is an absolute file URI even when
        // root is empty.
        return getFile().toURI();
    }

    @Override
    public StorageNode getParent() {
        // Builds a container node from the same root and the parent of the relative path, so the
        // parent is not a FileStorageNode.
        return new StorageNodeContainer(root, IdentifiedStorageNode.getRelativePathParent(fileName));
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof FileStorageNode)) {
            return false;
        }
        FileStorageNode compare = (FileStorageNode) obj;
        return new EqualsBuilder()
                .append(root, compare.root)
                .append(fileName, compare.fileName)
                .isEquals();
    }

    @Override
    public final int hashCode() {
        return new HashCodeBuilder()
                .append(root)
                .append(fileName)
                .toHashCode();
    }

    @Override
    public final String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("full id", getIdentifer())
                .append("root", root)
                .toString();
    }

    public void replaceArtworkOfSameType(Artwork artwork) throws IOException, StorageNodeStoreException {
        throw new UnsupportedOperationException();
    }

    public List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getLibraryRelativePath() {
        return getRelativeFile();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads fields in the order writeExternal writes them, fileName then root; changing either
        // order breaks reading data written earlier.
        this.fileName = in.readUTF();
        this.root = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(fileName);
        out.writeUTF(root);
    }

    @Override
    public boolean exists() {
        return getFile().exists();
    }

    public void setArtwork(List<? extends Artwork> artwork) throws IOException, StorageNodeStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setProperty(Tag key, String property) throws StorageNodeStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveTo(StorageNode storageNode) throws IOException, StorageNodeStoreException {
        // Only file-to-file moves are supported. commons-io FileUtils.moveFile renames, or copies
        // and then deletes, and fails if the destination already exists.
        if (storageNode instanceof FileStorageNode) {
            FileStorageNode destinationFileSn = (FileStorageNode) storageNode;
            FileUtils.moveFile(getFile(), destinationFileSn.getFile());
        } else {
            throw new UnsupportedOperationException("Cannot move from " + getClass().getSimpleName() + " to " + storageNode.getClass().getSimpleName());
        }
    }

    @Override
    public void flushCache() {
        // operation is ignored
    }

    public Iterable<PropertyContainer> getPropertyContainers() throws IOException {
        // Always empty, because a plain file node carries no property containers.
        return Collections.emptyList();
    }

    public String getContainerType() {
        return CONTAINER_TYPE;
    }

    @Override
    public void addPropertyContainer(String propContainerType) throws IOException, StorageNodeStoreException {
        // operation is ignored
    }

    @Override
    public long getDuration() throws IOException {
        // Thrown as an unchecked IllegalStateException rather than an IOException, so callers that
        // catch only IOException do not catch it.
        throw new IllegalStateException(getClass().getSimpleName() + " has no header");
    }

    @Override
    public void delete() throws IOException {
        // FileUtils.forceDelete removes directories recursively and throws if the file is missing
        // or cannot be deleted.
        FileUtils.forceDelete(getFile());
    }

}
