package com.talvolor.bliss.platform.storage.file.util;

import java.util.function.Function;

/**
 * Store of what was last seen of each file, so that unchanged files need not be read again. Each
 * function runs in one transaction with a Dao valid only while it runs.
 */
public interface FileInfoDb {

	<T> T metadata(Function<Dao<FileMetadataInfo>, T> func) throws InterruptedException;

	<T> T contents(Function<Dao<FileContentsInfo>, T> func) throws InterruptedException;

	void shutdown();

	boolean isShutdown();

	default void interruptBegin() {
	}

	default void interruptEnd() {
	}
}
