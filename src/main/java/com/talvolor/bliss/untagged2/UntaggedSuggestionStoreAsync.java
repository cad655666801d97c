/*
 * Wraps another store so that each call is handed to one worker thread while the caller blocks
 * until the result or failure comes back. Each public method wraps its call in a Callable and
 * passes it to invoke, which turns interruption and task failures into IOException. totalSize,
 * clear and shutdown declare no IOException, so they log such failures instead, and totalSize then
 * reports 0.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.talvolor.bliss.untagged.UntaggedSuggestionStore;
import com.talvolor.util.ThreadFactories;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Every operation on the store will be performed in sequential order in a separate thread.
 * Therefore the underlying store will not be used concurrently.
 */
public class UntaggedSuggestionStoreAsync  implements UntaggedSuggestionStore {
    
    private static final Logger LOG = Logger.getLogger(UntaggedSuggestionStoreAsync.class);

    /**
     * Daemon threads named after the runtime class, so a forgotten shutdown does not keep the JVM
     * running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat(this.getClass().getSimpleName()));
    private final UntaggedSuggestionStore wrapped;

    public UntaggedSuggestionStoreAsync(UntaggedSuggestionStore wrapped) {
	this.wrapped = wrapped;
    }
    
    @Override
    public Iterable<UntaggedSuggestion> all() throws IOException {
	return invoke(new Callable<Iterable<UntaggedSuggestion>>() {
	    @Override
	    public Iterable<UntaggedSuggestion> call() throws Exception {
		return wrapped.all();
	    }
	});
    }

    /**
     * invokeAny with a one-element list blocks until that task completes and returns its result.
     * An exception thrown inside the task arrives as ExecutionException, and both that and
     * interruption are wrapped as the cause of an IOException. After shutdown the executor rejects
     * new tasks with an unchecked RejectedExecutionException, which is not caught here.
     */
    private <T> T invoke(Callable<T> callable) throws IOException {
	try {
	    return executor.invokeAny(ImmutableList.of(callable));
	} catch (InterruptedException e) {
	    throw new IOException(e);
	} catch (ExecutionException e) {
	    throw new IOException(e);
	}
    }

    @Override
    public void add(final UntaggedSuggestion suggestion) throws IOException {
	// The Void callables return null only to satisfy Callable's result type.
	invoke(new Callable<Void>() {
	    @Override
	    public Void call() throws Exception {
		wrapped.add(suggestion);
		return null;
	    }
	});
    }

    /**
     * Failures are logged and not rethrown. The executor is shut down afterwards.
     */
    @Override
    public void shutdown() {
	try {
	    invoke(new Callable<Void>() {
		@Override
		public Void call() throws Exception {
		    wrapped.shutdown();
		    return null;
		}
	    });
	} catch (IOException e) {
	    LOG.error("Failed to shutdown",e);
	}
	// This runs even when the wrapped shutdown failed, because that failure was caught above, and
	// it comes after the wrapped shutdown task has finished on the worker thread.
	executor.shutdown();
    }

    @Override
    public void delete(final UntaggedSuggestion toDelete) throws IOException {
	invoke(new Callable<Void>() {
	    @Override
	    public Void call() throws Exception {
		wrapped.delete(toDelete);
		return null;
	    }
	});
    }

    @Override
    public Iterable<UntaggedSuggestion> get(final int startIndex, final int endIndex) throws IOException {
	return invoke(new Callable<Iterable<UntaggedSuggestion>>() {
	    @Override
	    public Iterable<UntaggedSuggestion> call() throws Exception {
		return wrapped.get(startIndex, endIndex);
	    }
	});
    }

    /**
     * The boxed Integer comes from an int, so unboxing it cannot hit null. A failure returns 0,
     * which callers cannot tell apart from an empty store.
     */
    @Override
    public int totalSize() {
	try {
	    return invoke(new Callable<Integer>() {
		@Override
		public Integer call() throws Exception {
		    return wrapped.totalSize();
		}
	    }).intValue();
	} catch (IOException e) {
	    LOG.error("Failed to return count, will return 0", e);
	    return 0;
	}
    }

    @Override
    public Iterable<UntaggedSuggestion> get(final String parentPath) throws IOException {
	return invoke(new Callable<Iterable<UntaggedSuggestion>>() {
	    @Override
	    public Iterable<UntaggedSuggestion> call() throws Exception {
		return wrapped.get(parentPath);
	    }
	});
    }

    /**
     * clear declares no checked exceptions, so failures here are only logged.
     */
    @Override
    public void clear() {
	try {
	    invoke(new Callable<Void>() {
		@Override
		public Void call() throws Exception {
		    wrapped.clear();
		    return null;
		}
	    });
	} catch (IOException e) {
	   LOG.error("Failed to clear untagged suggestions", e);
	}
    }
}
