package com.talvolor.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4J {

	/**
	 * Runs the logging only when the logger is enabled for the level, so its message is only built
	 * when it will be written.
	 */
	public static void ifEnabled(Logger log, Level level, Runnable logging) {
		if (log.isEnabledFor(level)) {
			logging.run();
		}
	}
}
