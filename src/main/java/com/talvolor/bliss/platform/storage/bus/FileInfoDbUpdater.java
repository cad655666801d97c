/*
 * Compares each node's file modification time and length with the values last recorded in a
 * FileInfoDb. When they differ, it records the new values. Every node is reported to exactly one
 * of the two consumers.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.file.util.FileInfoDb;
import com.talvolor.bliss.platform.storage.file.util.FileMetadataInfo;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Records each node's file modification time and length in a FileInfoDb, telling which nodes
 * changed since last recorded.
 */
class FileInfoDbUpdater {

	static void update(FileInfoDb fileInfoDb, Consumer<StorageNode> updated, Consumer<StorageNode> notUpdated,
			StorageNode... nodes) throws InterruptedException {
		fileInfoDb.metadata(dao -> {
			for (StorageNode node : nodes) {
				File file = StorageNodeFunctions.GET_FILE.apply(node);
				FileMetadataInfo current = new FileMetadataInfo(file.lastModified(), file.length());
				Optional<FileMetadataInfo> recorded = dao.get(node.getIdentifer());
				// A node with no record counts as updated, as a newly added file would. A node
				// whose recorded time and length both match goes to notUpdated, and its record is
				// left as is.
				if (recorded.isPresent() && recorded.get().equals(current)) {
					notUpdated.accept(node);
				} else {
					dao.put(node.getIdentifer(), current);
					updated.accept(node);
				}
			}
			return null;
		});
	}

	static void remove(FileInfoDb fileInfoDb, StorageNode node) throws InterruptedException {
		fileInfoDb.metadata(dao -> {
			dao.remove(node.getIdentifer());
			return null;
		});
	}
}
