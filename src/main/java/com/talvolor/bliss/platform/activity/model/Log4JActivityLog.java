/*
 * Sends each activity log message first to a log4j logger for the given source class and then to
 * the wrapped log; flush reaches only the wrapped log.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivityLog;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Log4JActivityLog implements ActivityLog {

	/**
	 * Logger.getLogger returns the same logger for repeated calls with one class, so instances for
	 * the same source class share it.
	 */
	private final Logger log;
	private final ActivityLog wrappedLog;

	public Log4JActivityLog(Class<?> sourceClass, ActivityLog wrappedLog) {
		this.log = Logger.getLogger(sourceClass);
		this.wrappedLog = wrappedLog;
	}

    @Override
    public void log(ActivityLog.Level level, String message) {
        log.log(priorityFor(level), message);
        wrappedLog.log(level, message);
    }

    @Override
    public void log(ActivityLog.Level level, String message, Throwable t) {
        log.log(priorityFor(level), message, t);
        wrappedLog.log(level, message, t);
    }

    @Override
    public void flush() {
        wrappedLog.flush();
    }

    /**
     * Maps each level to the log4j level of the same name; any other level falls back to DEBUG.
     */
    private Priority priorityFor(ActivityLog.Level level) {
        switch (level) {
        case FATAL:
            return org.apache.log4j.Level.FATAL;
        case ERROR:
            return org.apache.log4j.Level.ERROR;
        case WARN:
            return org.apache.log4j.Level.WARN;
        case INFO:
            return org.apache.log4j.Level.INFO;
        case DEBUG:
            return org.apache.log4j.Level.DEBUG;
        default:
            return org.apache.log4j.Level.DEBUG;
        }
    }

}
