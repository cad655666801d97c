package com.talvolor.util;

/**
 * A runnable whose work may throw the given checked exception.
 */
public interface ThrowingRunnable<E extends Exception> {
	void run() throws E;
}
