package com.talvolor.bliss.platform.storage;

import com.talvolor.util.Tuple;

import java.io.IOException;

/**
 * Moves storage nodes, telling the listener the outcome of each (source, destination) pair.
 */
public interface FileSystemAccess {

	void move(MovementListener listener, Tuple<StorageNode, StorageNode>... movements)
			throws StorageNodeStoreException, IOException;

	interface MovementListener {
		void trackMoved(Tuple<StorageNode, StorageNode> movement);

		void copiedButNotDeleted(Tuple<StorageNode, StorageNode> movement, Exception e);

		void couldntMove(Tuple<StorageNode, StorageNode> movement, Exception e);

		void destinationExists(Tuple<StorageNode, StorageNode> movement);
	}
}
