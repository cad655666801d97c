package com.talvolor.rxjava;

import java.util.function.Consumer;

import io.reactivex.rxjava3.core.Emitter;

/**
 * An emitter that may not be there yet. Without one, items and errors go to the given handlers
 * instead.
 */
public class OptionalEmitter<T> {

	private final Emitter<T> emitter;
	private final Runnable onNextWithoutEmitter;
	private final Consumer<Throwable> onErrorWithoutEmitter;

	private OptionalEmitter(Emitter<T> emitter, Runnable onNextWithoutEmitter,
			Consumer<Throwable> onErrorWithoutEmitter) {
		this.emitter = emitter;
		this.onNextWithoutEmitter = onNextWithoutEmitter;
		this.onErrorWithoutEmitter = onErrorWithoutEmitter;
	}

	public static <T> OptionalEmitter<T> empty(Runnable onNextWithoutEmitter, Consumer<Throwable> onErrorWithoutEmitter) {
		return new OptionalEmitter<T>(null, onNextWithoutEmitter, onErrorWithoutEmitter);
	}

	/**
	 * An optional emitter that forwards to the given emitter, keeping these handlers.
	 */
	public OptionalEmitter<T> update(Emitter<T> newEmitter) {
		return new OptionalEmitter<T>(newEmitter, onNextWithoutEmitter, onErrorWithoutEmitter);
	}

	public void onNext(T value) {
		if (emitter == null) {
			onNextWithoutEmitter.run();
		} else {
			emitter.onNext(value);
		}
	}

	public void onError(Throwable error) {
		if (emitter == null) {
			onErrorWithoutEmitter.accept(error);
		} else {
			emitter.onError(error);
		}
	}

	public void onComplete() {
		if (emitter != null) {
			emitter.onComplete();
		}
	}
}
