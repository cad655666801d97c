package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

/**
 * Maps storage nodes to tag values. The plain store and delete methods notify listeners. The
 * Quietly variants return the updates instead.
 */
public interface TagIndex {

	/**
	 * For each storage node clear the associated data then rebuild it from
	 * the node's properties.
	 * 
	 * @param snOrdirs
	 *            one or more StorageNodes to index
	 */
	public void store(final StorageNode... snOrdirs) throws TagStoreStorageException;

	/**
	 * Updates go to the given listeners rather than the ones registered with
	 * addTagStoreValueListener.
	 */
	public void store(final Iterable<? extends StorageNode> snOrdirs,
			final Iterable<? extends TagStoreValueListener> valueListeners) throws TagStoreStorageException;

	/**
	 * Returns one update per indexed node and notifies no listener.
	 */
	List<StorageNodeUpdate> storeQuietly(final StorageNode... snOrdirs) throws TagStoreStorageException;

	public <Element> TagStoreQueryResults<Element> retrieve(final TagStoreQuery<Element> query);

	public void delete(final StorageNode storageNodeOrDir);

	/**
	 * Children of each node are deleted too. Nothing is notified.
	 */
	public List<StorageNodeUpdate> deleteQuietly(final StorageNode... storageNodeOrDir);

	public void addTagStoreValueListener(final TagStoreValueListener tagStoreValueListener);

	public void addTagStoreListener(final TagStoreListener tagStoreListener);

	public void clear() throws InterruptedException;

	/**
	 * Closes the index and releases its resources.
	 */
	void shutdown();

	/**
	 * Dumps all tags associated to every node in the tag store.
	 */
	void dump(final Writer writer) throws IOException;

	/**
	 * Dumps all tags associated to every node in the tag store.
	 */
	void dump(final OutputStream out) throws IOException;

	TagIndex clone(File index) throws IOException;

	public void interruptBegin();

	public void interruptEnd();
}
