package com.talvolor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadFactory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Factories of daemon threads, named after a format that may hold one %s or %d for the thread's
 * number.
 */
public class ThreadFactories {

	public static ThreadFactory daemonWithNameFormat(String nameFormat) {
		return new ThreadFactoryBuilder().setDaemon(true).setNameFormat(escapeUnlessNumbered(nameFormat)).build();
	}

	/**
	 * As {@link #daemonWithNameFormat(String)}, with the time the factory was made appended to the
	 * name, so that threads of pools made at different times can be told apart.
	 */
	public static ThreadFactory daemonWithNameFormatSuffixWithDate(String nameFormat) {
		return daemonWithNameFormat(nameFormat + " " + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()));
	}

	/**
	 * As {@link #daemonWithNameFormatSuffixWithDate(String)}, and each thread uses the given class
	 * loader as its context class loader.
	 */
	public static ThreadFactory daemonWithNameFormatSuffixWithDateAndClassLoader(String nameFormat,
			final ClassLoader classLoader) {
		final ThreadFactory named = daemonWithNameFormatSuffixWithDate(nameFormat);
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = named.newThread(r);
				thread.setContextClassLoader(classLoader);
				return thread;
			}
		};
	}

	/**
	 * A name without a number placeholder is taken literally: any other % in it is escaped.
	 */
	private static String escapeUnlessNumbered(String nameFormat) {
		if (nameFormat.contains("%s") || nameFormat.contains("%d")) {
			return nameFormat;
		}
		return nameFormat.replace("%", "%%");
	}
}
