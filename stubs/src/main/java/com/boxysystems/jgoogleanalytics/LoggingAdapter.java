/*
 * Stand-in for the LoggingAdapter interface of JGoogleAnalytics (com.boxysystems.jgoogleanalytics),
 * which no repository serves. Only the members this program calls.
 */
package com.boxysystems.jgoogleanalytics;

/**
 * Receives the tracker's messages.
 */
public interface LoggingAdapter {
	void logError(String error);

	void logMessage(String message);
}
