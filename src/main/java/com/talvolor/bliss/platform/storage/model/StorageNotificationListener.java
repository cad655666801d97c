/*
 * Callback for node changes: updates arrive as a varargs batch, removals one node at a time.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;

public interface StorageNotificationListener {

	void nodeUpdated(StorageNode... nodes);

	void nodeRemoved(StorageNode node);
}
