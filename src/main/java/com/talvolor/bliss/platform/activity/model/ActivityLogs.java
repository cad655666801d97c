package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivityLog;

/**
 * Factories of activity logs.
 */
public class ActivityLogs {

    private ActivityLogs() {
    }

    /**
     * The log, also writing each entry to log4j under the given class.
     */
    public static ActivityLog wrapWithLog4jLog(Class<?> sourceClass, ActivityLog log) {
        return new Log4JActivityLog(sourceClass, log);
    }
}
