package com.talvolor.rxjava;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import com.talvolor.bliss.platform.storage.StorageNode;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * Reusable stages of RxJava pipelines.
 */
public class RxJavaPipelineStages {

	/**
	 * Tells work of a pipeline whether it may still start: once the pipeline is cancelled, no new
	 * work is begun.
	 */
	public static class Guard {

		private final AtomicBoolean cancelled = new AtomicBoolean();

		void cancel() {
			cancelled.set(true);
		}

		/**
		 * Runs the work unless the pipeline was cancelled, giving its result, or empty when it did
		 * not run.
		 */
		public <T> Optional<T> executeIfProceedable(Callable<T> work) throws Exception {
			if (cancelled.get()) {
				return Optional.empty();
			}
			return Optional.ofNullable(work.call());
		}
	}

	/**
	 * Runs each item through the stage on its own, with at most maxConcurrency items at once.
	 * When the pipeline is cancelled, the guard stops work from starting and each item still in
	 * the stage is handed to onCancelled.
	 */
	public static <T, R> FlowableTransformer<T, R> onCancel(
			java.util.function.Function<Guard, FlowableTransformer<T, R>> stage, Consumer<? super T> onCancelled,
			int maxConcurrency, int bufferSize) {
		return upstream -> Flowable.defer(() -> {
			Guard guard = new Guard();
			FlowableTransformer<T, R> guardedStage = stage.apply(guard);
			return upstream
					.flatMap(item -> Flowable.just(item).compose(guardedStage).doOnCancel(() -> onCancelled.accept(item)),
							false, maxConcurrency, bufferSize)
					.doOnCancel(guard::cancel);
		});
	}

	/**
	 * An error ends the flow quietly: it is handed to onError and the flow completes.
	 */
	public static <T> FlowableTransformer<T, T> ignoreErrors(Consumer<? super Throwable> onError) {
		return upstream -> upstream.onErrorResumeNext(t -> {
			onError.accept(t);
			return Flowable.empty();
		});
	}

	/**
	 * Runs each item through the stage on its own; an item whose stage fails is dropped, its error
	 * handed to onError, and the others go on.
	 */
	public static <T, R> FlowableTransformer<T, R> onErrorIgnore(FlowableTransformer<T, R> stage,
			Consumer<? super Throwable> onError) {
		return upstream -> upstream.concatMap(item -> Flowable.just(item).compose(stage).compose(ignoreErrors(onError)));
	}

	/**
	 * Hands each batch of storage nodes to the consumer and passes it on.
	 */
	public static FlowableTransformer<StorageNode[], StorageNode[]> consumeStorageNodes(
			Consumer<? super StorageNode[]> consumer) {
		return upstream -> upstream.doOnNext(consumer);
	}

	/**
	 * Drops empty arrays.
	 */
	public static <T> FlowableTransformer<T[], T[]> removeEmpty() {
		return upstream -> upstream.filter(array -> array.length > 0);
	}

	/**
	 * Converts each array, for example into a list.
	 */
	public static <T, C> FlowableTransformer<T[], C> arrayTo(Function<? super T[], ? extends C> conversion) {
		return upstream -> upstream.map(conversion);
	}
}
