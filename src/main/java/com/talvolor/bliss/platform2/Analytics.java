/*
 * Sends named usage events to an analytics tracker, but only for release builds. Development
 * builds, and builds whose version could not be read or parsed, send nothing.
 */
package com.talvolor.bliss.platform2;

import com.boxysystems.jgoogleanalytics.FocusPoint;
import com.boxysystems.jgoogleanalytics.JGoogleAnalyticsTracker;
import com.boxysystems.jgoogleanalytics.LoggingAdapter;
import com.talvolor.bliss.platform.model.Version;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class Analytics {
    private static final Logger LOG = Logger.getLogger(Analytics.class);

    public static void log(Version version, String string) {
        if (shouldntLog(version)) {
            return;
        }
    	// A new tracker is made for every event, and it sends without blocking the caller.
    	getTracker(version).trackAsynchronously(new FocusPoint(string));
    }

    private static boolean shouldntLog(Version currentVersion) {
    	if (currentVersion == Version.DEVELOPMENT || currentVersion == Version.COULDNT_PARSE || currentVersion == Version.FAILED_TO_READ) {
            return true;
        } else {
            return false;
        }
    }
    
	private static JGoogleAnalyticsTracker getTracker(Version currentVersion) {
		// The reported version string joins the version, OS name, OS version and architecture with
		// hyphens.
		JGoogleAnalyticsTracker tracker = new JGoogleAnalyticsTracker("bliss-app-analytics", currentVersion.getAsString()  + "-" + SystemUtils.OS_NAME + "-" + SystemUtils.OS_VERSION + "-" + SystemUtils.OS_ARCH, "UA-00000000-0");
		// The tracker's messages go to this class's log4j logger, errors at error level and
		// everything else at info.
		tracker.setLoggingAdapter(new LoggingAdapter() {
			
			@Override
			public void logError(String message) {
				LOG.error(message);
			}
			
			@Override
			public void logMessage(String message) {
				LOG.info(message);
			}
		});
		return tracker;
	}
}
