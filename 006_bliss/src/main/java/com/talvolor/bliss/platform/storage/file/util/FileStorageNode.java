/*
 * Represents a file on disk as a storage node, stored as a root directory string plus a path that
 * `getFile` joins back onto it. The identifier, existence check, move and parent are all derived
 * from that joined file. Tag and artwork operations throw, and property-container operations
 * return nothing or do nothing. Serialization writes `fileName` then `root`, and `readExternal`
 * must read them in that same order. Equality and hash use the two strings as stored, so the same
 * file split differently between root and relative path gives unequal nodes.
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
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class FileStorageNode implements StorageNode, Externalizable {

	private static final String CONTAINER_TYPE = "file";
	private String fileName;
	private String root;

	public FileStorageNode() {
		// Used by Externalizable; fields are set by readExternal.
	}

	public FileStorageNode( File file ) {
		// The first helper's result becomes the root and the second's becomes the path kept as
		// `fileName`.
		this( FilenameUtils.getPathParent( file ), FilenameUtils.relativise( file ) );
	}

	public FileStorageNode( File root, File fileForNode ) {
		// A null root becomes "", which `getFile` treats as having no root and which keeps
		// `writeExternal` from being handed null. An absolute path with a prefix such as "/" or
		// "C:\" is normalized by commons-io, which drops "." and ".." segments. The result is
		// interned, so nodes under one root share a single string.
		this.root = ( root != null ? org.apache.commons.io.FilenameUtils.getPrefixLength( root.getAbsolutePath() ) > 0 ? org.apache.commons.io.FilenameUtils.normalize( root.getAbsolutePath() ).intern() : root
		        .getAbsolutePath().intern() : "" );
		// The path is kept exactly as given and is not converted to absolute or relative form.
		this.fileName = fileForNode.getPath();
	}

	protected File getFile() {
		// With no root, `fileName` resolves on its own, which means against the working directory
		// when it is relative.
		if ( root == null || root.isEmpty() ) {
			return new File( fileName );
		} else {
			return new File( root, fileName );
		}
	}

	protected File getRelativeFile() {
		return new File( fileName );
	}

	@Override
	public File getLibraryPath() {
		return new File( root );
	}

	@Override
	public String getProperty( Tag key ) throws IOException, UnsupportedPropertyRetrievalException {
		// This throws the checked retrieval exception rather than `UnsupportedOperationException`,
		// so a caller that catches it can treat a file node as having no tags.
		throw new UnsupportedPropertyRetrievalException( getClass().getSimpleName() + " has no metadata" );
	}

	@Override
	public Map<String, String> getProperties() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void visitEntityProperties( PropertyVisitor visitor ) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeProperty( Tag tag ) throws StorageNodeStoreException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TagSupport supports( Tag tag ) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean sharesParentWith( StorageNode... nodes ) {
		// An empty argument list gives true. Each node must first match this node's URI scheme;
		// its URI is then turned into a `File`, and its parent folder is compared with the parent
		// of `getFile()`.
		for ( StorageNode storageNode : nodes ) {
			URI identifer = storageNode.getIdentifer();

			URI thisIdentifer = getIdentifer();
			if ( !identifer.getScheme().equals( thisIdentifer.getScheme() ) ) {
				return false;
			}

			File compareFile = new File( identifer );
			if ( !compareFile.getParentFile().equals( getFile().getParentFile() ) ) {
				return false;
			}

		}
		return true;
	}

	@Override
	public URI getIdentifer() {
		return getFile().toURI();
	}

	@Override
	public StorageNode getParent() {
		// The parent is a container with the same root and the relative parent ending in a
		// separator. For example, "a/b.mp3" gives "a/", and "b.mp3" gives the bare separator.
		return new StorageNodeContainer( root, IdentifiedStorageNode.getRelativePathParent( fileName ) );
	}

	/**
	 * Only another `FileStorageNode` can be equal. A `IdentifiedStorageNode` with the same paths
	 * never is, because neither class extends the other.
	 */
	public final boolean equals( Object obj ) {
		if ( !( obj instanceof FileStorageNode ) )
			return false;

		FileStorageNode compare = (FileStorageNode) obj;
		return new EqualsBuilder().append( root, compare.root ).append( fileName, compare.fileName ).isEquals();
	}

	public final int hashCode() {
		return new HashCodeBuilder().append( root ).append( fileName ).toHashCode();
	}

	public final String toString() {
		return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE ).append( "full id", getIdentifer() ).append( "root", root ).toString();
	}

	public void replaceArtworkOfSameType( Artwork artwork ) throws IOException, StorageNodeStoreException {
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
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		// The read order must match `writeExternal`, which writes `fileName` first and `root`
		// second.
		this.fileName = in.readUTF();
		this.root = in.readUTF();
	}

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException {
		out.writeUTF( fileName );
		out.writeUTF( root );
	}

	@Override
	public boolean exists() {
		// The disk is checked on every call, so the answer changes once the file is moved or
		// deleted.
		return getFile().exists();
	}

	public void setArtwork( List<? extends Artwork> artwork ) throws IOException, StorageNodeStoreException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setProperty( Tag key, String property ) throws StorageNodeStoreException {
		throw new UnsupportedOperationException();

	}

	@Override
	public void moveTo( StorageNode storageNode ) throws IOException, StorageNodeStoreException {
		if ( storageNode instanceof FileStorageNode ) {
			FileStorageNode destinationFileSn = (FileStorageNode) storageNode;
			// commons-io `moveFile` renames the file, or copies and then deletes it, and it throws
			// if the destination already exists. This node's fields are left unchanged, so
			// afterwards it still names the old path and `exists()` returns false.
			FileUtils.moveFile( getFile(), destinationFileSn.getFile() );
		} else {
			throw new UnsupportedOperationException( "Cannot move from " + getClass().getSimpleName() + " to " + storageNode.getClass().getSimpleName() );
		}
	}

	@Override
	public void flushCache() {
		// Don't do anything
	}

	public Iterable<PropertyContainer> getPropertyContainers() throws IOException {
		// A file node holds no property containers, and `addPropertyContainer` below ignores its
		// argument.
		return Collections.emptyList();
	}

	public String getContainerType() {
		return CONTAINER_TYPE;
	}

	@Override
	public void addPropertyContainer( String propContainerType ) throws IOException, StorageNodeStoreException {
		// We don't do anything here.
	}
}
