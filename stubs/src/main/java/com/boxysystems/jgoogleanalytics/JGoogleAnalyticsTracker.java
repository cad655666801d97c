/*
 * Stand-in for the JGoogleAnalyticsTracker class of JGoogleAnalytics (com.boxysystems.jgoogleanalytics),
 * which no repository serves. Only the members this program calls. It sends nothing anywhere: a
 * tracked focus point is only reported to the logging adapter.
 */
package com.boxysystems.jgoogleanalytics;

public class JGoogleAnalyticsTracker {
	private final String appName;
	private final String appVersion;
	private LoggingAdapter loggingAdapter;

	public JGoogleAnalyticsTracker(String appName, String appVersion, String googleAnalyticsTrackingCode) {
		this.appName = appName;
		this.appVersion = appVersion;
	}

	public void setLoggingAdapter(LoggingAdapter loggingAdapter) {
		this.loggingAdapter = loggingAdapter;
	}

	/**
	 * Reports the focus point to the logging adapter; nothing leaves this machine.
	 */
	public void trackAsynchronously(FocusPoint focusPoint) {
		if (loggingAdapter != null) {
			loggingAdapter.logMessage("Not sent (analytics disabled): " + appName + " " + appVersion + " " + focusPoint.getName());
		}
	}
}
