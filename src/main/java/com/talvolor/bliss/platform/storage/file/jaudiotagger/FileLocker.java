package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets one thread at a time write to a music file. Locks are taken and released on the same
 * thread.
 */
public class FileLocker {
	private static final ConcurrentMap<File, ReentrantLock> LOCKS = new ConcurrentHashMap<File, ReentrantLock>();

	/**
	 * @return false if the lock was not free within timeoutMillis
	 */
	public static boolean lock(File file, long timeoutMillis) throws InterruptedException {
		return lockFor(file).tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Does nothing unless the calling thread holds the file's lock.
	 */
	public static void release(File file) {
		ReentrantLock lock = lockFor(file);
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	private static ReentrantLock lockFor(File file) {
		File key = file.getAbsoluteFile();
		ReentrantLock lock = LOCKS.get(key);
		if (lock == null) {
			ReentrantLock newLock = new ReentrantLock();
			lock = LOCKS.putIfAbsent(key, newLock);
			if (lock == null) {
				lock = newLock;
			}
		}
		return lock;
	}
}
