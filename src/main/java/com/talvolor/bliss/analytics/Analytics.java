/*
 * Sends a named usage event only for real release versions. It builds a fresh tracker per call,
 * labelled with the version and host OS, and sends the event asynchronously, routing the tracker's
 * messages to log4j.
 */
package com.talvolor.bliss.analytics;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.boxysystems.jgoogleanalytics.JGoogleAnalyticsTracker;
import com.boxysystems.jgoogleanalytics.LoggingAdapter;
import com.talvolor.bliss.platform.model.Version;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class Analytics {

	private static final Logger LOG = Logger.getLogger(Analytics.class);

	public static void log(Version version, String focusPointName) {
		// Builds for development, or whose version could not be parsed or read, send nothing.
		if (shouldntLog(version)) {
			return;
		}
		JGoogleAnalyticsTracker tracker = getTracker(version);
		tracker.trackAsynchronously(new FocusPoint(focusPointName));

	}

	private static boolean shouldntLog(Version currentVersion) {
		return currentVersion == Version.DEVELOPMENT
				|| currentVersion == Version.COULDNT_PARSE
				|| currentVersion == Version.FAILED_TO_READ;
	}

	private static JGoogleAnalyticsTracker getTracker(Version currentVersion) {
		// On Linux 5.4 amd64, the label ends in "-Linux-5.4-amd64".
		JGoogleAnalyticsTracker tracker = new JGoogleAnalyticsTracker(
				"bliss-app-analytics", currentVersion.getAsString() + "-"
						+ SystemUtils.OS_NAME + "-" + SystemUtils.OS_VERSION
						+ "-" + SystemUtils.OS_ARCH, "UA-XXXXXXXX-X");

		// The tracker's errors go to error level and its other messages to info.
		tracker.setLoggingAdapter(new LoggingAdapter() {

			@Override
			public void logError(String error) {
				LOG.error(error);
			}

			@Override
			public void logMessage(String message) {
				LOG.info(message);
			}
		});

		return tracker;
	}

}
