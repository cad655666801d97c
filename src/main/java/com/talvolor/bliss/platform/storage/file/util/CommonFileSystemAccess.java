package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.util.Tuple;

import java.io.IOException;

/**
 * The file access shared by the file moves of the program.
 */
public class CommonFileSystemAccess {

	/**
	 * Moves one batch at a time, so that concurrent fixes don't move files in parallel.
	 */
	public static final FileSystemAccess THROTTLED = new ImmediateFilesystemAccess() {
		@Override
		public synchronized void move(MovementListener listener, Tuple<StorageNode, StorageNode>... movements)
				throws StorageNodeStoreException, IOException {
			super.move(listener, movements);
		}
	};

	/**
	 * Used for whole-album moves: the same access, so album moves and single-file moves take turns.
	 */
	public static final FileSystemAccess SINGLE_THREADED_THROTTLED = THROTTLED;
}
