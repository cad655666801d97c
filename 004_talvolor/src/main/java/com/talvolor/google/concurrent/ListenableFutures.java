package com.talvolor.google.concurrent;

import java.util.concurrent.Executor;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ListenableFutures {

	/**
	 * A future together with the executor that its callbacks run on.
	 */
	public static class ListenableFutureWithExecutor<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {

		private final Executor executor;

		public ListenableFutureWithExecutor(ListenableFuture<V> future, Executor executor) {
			super(future);
			this.executor = executor;
		}

		/**
		 * Runs the callback on this future's executor once the future is done.
		 */
		public void addCallback(FutureCallback<? super V> callback) {
			Futures.addCallback(delegate(), callback, executor);
		}
	}
}
