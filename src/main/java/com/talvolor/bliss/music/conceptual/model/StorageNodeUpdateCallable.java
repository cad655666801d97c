package com.talvolor.bliss.music.conceptual.model;

import com.google.common.collect.ImmutableList;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Writes one change to each of the storage nodes it is given, then makes its result from the
 * nodes written.
 */
public abstract class StorageNodeUpdateCallable<T> implements Callable<T> {
	private final ChangeOnlyAlbumMapper.StorageNodeUpdater storageNodeUpdater;

	protected StorageNodeUpdateCallable(ChangeOnlyAlbumMapper.StorageNodeUpdater storageNodeUpdater) {
		this.storageNodeUpdater = storageNodeUpdater;
	}

	@Override
	public T call() throws Exception {
		return result(updateStorageNodes());
	}

	/**
	 * The first node that fails stops the update; the nodes before it stay written.
	 */
	protected StorageNodeChanges updateStorageNodes() throws IOException, StorageNodeStoreException {
		ImmutableList.Builder<StorageNode> updated = ImmutableList.builder();
		for (StorageNode sn : getStorageNodes()) {
			storageNodeUpdater.update(sn);
			updated.add(sn);
		}
		return new StorageNodeChanges(updated.build(), ImmutableList.<StorageNode> of(), ImmutableList.<StorageNodeMovement> of());
	}

	protected abstract T result(StorageNodeChanges storageNodeChanges) throws Exception;

	protected abstract Collection<? extends StorageNode> getStorageNodes();
}
