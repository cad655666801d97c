package com.talvolor.concurrent;

import java.util.concurrent.Callable;

/**
 * A task whose completed work can be undone by {@link #rollback()}.
 */
public interface RollbackCallable<R, V> extends Callable<V> {

	R rollback() throws Exception;
}
