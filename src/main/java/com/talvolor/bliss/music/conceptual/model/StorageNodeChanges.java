/*
 * Groups the storage nodes a change updated and deleted, and the movements it made, into three
 * public final collections. The collections are stored as given rather than copied, and toString
 * lists all three.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Collection;

/**
 * The storage nodes that a change wrote to, removed and moved.
 */
public class StorageNodeChanges {
	public final Collection<StorageNode> updated;
	public final Collection<StorageNode> deleted;
	public final Collection<StorageNodeMovement> moved;

	public StorageNodeChanges(Collection<StorageNode> updated, Collection<StorageNode> deleted, Collection<StorageNodeMovement> moved) {
		this.updated = updated;
		this.deleted = deleted;
		this.moved = moved;
	}

	@Override
	public String toString() {
		return "updated " + updated + ", deleted " + deleted + ", moved " + moved;
	}
}
