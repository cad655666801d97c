package com.talvolor.log4j;

import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4JFunctions {

	/**
	 * Logs the message made from each value at the level.
	 */
	public static <T> Consumer<T> consumer(final Logger log, final Level level, final Function<? super T, String> message) {
		return new Consumer<T>() {
			@Override
			public void accept(T t) {
				if (log.isEnabledFor(level)) {
					log.log(level, message.apply(t));
				}
			}
		};
	}

	/**
	 * Logs each throwable, with the message made from it, at the level.
	 */
	public static Consumer<Throwable> throwableConsumer(final Logger log, final Level level,
			final Function<? super Throwable, String> message) {
		return new Consumer<Throwable>() {
			@Override
			public void accept(Throwable t) {
				log.log(level, message.apply(t), t);
			}
		};
	}
}
