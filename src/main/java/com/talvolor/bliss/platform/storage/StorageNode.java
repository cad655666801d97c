/*
 * Interface for a file or folder in a library, addressed by a URI and by a path relative to the
 * library root. It carries properties, artwork and nested property containers, and can be moved,
 * deleted or checked for tag support.
 */
package com.talvolor.bliss.platform.storage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * A physical or virtual file or folder, which may or may not own a hierarchy
 * 
 */
public interface StorageNode extends PropertyContainer {

	URI getIdentifer();

	/**
	 * StorageNodeFunctions.GET_FILE resolves this against getLibraryPath() to locate the node on
	 * disk.
	 */
	File getLibraryRelativePath();

	File getLibraryPath();

	void replaceArtworkOfSameType(Artwork newArtwork) throws IOException, StorageNodeStoreException;

    void setArtwork(List<? extends Artwork> artwork) throws IOException, StorageNodeStoreException;

	List<Artwork> getArtwork() throws IOException, UnsupportedPropertyRetrievalException;

	boolean sharesParentWith(StorageNode... otherNodes);

	StorageNode getParent();

	/**
	 * StorageNodePredicates.supports counts only a TagSupport.OK result as support.
	 */
	TagSupport supports(Tag tag) throws IOException;

	boolean exists();

	void moveTo(StorageNode destination) throws IOException, StorageNodeStoreException;

	void flushCache();

	Iterable<PropertyContainer> getPropertyContainers() throws IOException;

    void addPropertyContainer(String id) throws IOException, StorageNodeStoreException;

    long getDuration() throws IOException;

    void delete() throws IOException;
}
