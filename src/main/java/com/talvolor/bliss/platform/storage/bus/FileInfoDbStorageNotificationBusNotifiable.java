/*
 * Keeps a FileInfoDb in step with storage-node notifications and then passes each notification on
 * to the wrapped notifiable. Updates and removals go through FileInfoDbUpdater first and only then
 * reach the wrapped target. Interrupt begin and end reach both the wrapped chain and the database.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.FileInfoDb;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.util.function.Consumer;

abstract class FileInfoDbStorageNotificationBusNotifiable extends WrappingStorageNotificationBusNotifiable {

	private final FileInfoDb fileInfoDb;

	public FileInfoDbStorageNotificationBusNotifiable(StorageNotificationBusNotifiable wrapped, FileInfoDb fileInfoDb) {
		super(wrapped);
		this.fileInfoDb = fileInfoDb;
	}

	@Override public void notifyUpdatedStorageNode(StorageNode ... node) throws InterruptedException {
		// The no-op consumers ignore the per-node results here; subclasses can call update with
		// consumers of their own.
		update(sn -> {}, sn -> {}, node);
		notifyWrappedUpdatedStorageNode(node);
	}

	/**
	 * Protected hook whose two consumers are handed to FileInfoDbUpdater together with the nodes.
	 */
	protected void update(Consumer<StorageNode> updated, Consumer<StorageNode> notUpdated, StorageNode ... node) throws InterruptedException {
		FileInfoDbUpdater.update(fileInfoDb, updated, notUpdated, node);
	}

	@Override public void notifyRemovedStorageNode(StorageNode node) throws InterruptedException {
		FileInfoDbUpdater.remove(fileInfoDb, node);
		notifyWrappedRemovedStorageNode(node);
	}

	@Override public void interruptBegin() {
		super.interruptBegin();
		fileInfoDb.interruptBegin();
	}

	@Override public void interruptEnd() {
		super.interruptEnd();
		fileInfoDb.interruptEnd();
	}

}
