package com.talvolor.bliss.platform.storage;

/**
 * Work done on each storage node of an album.
 */
public interface StorageNodeCommand {

	void execute(StorageNode storageNode);
}
