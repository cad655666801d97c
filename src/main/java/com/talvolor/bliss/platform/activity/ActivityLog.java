/*
 * Logging contract with five severity levels, an optional throwable and an explicit flush.
 */
package com.talvolor.bliss.platform.activity;

/**
 * Activity log
 *
 */

public interface ActivityLog {

    enum Level {
        FATAL, ERROR, WARN, INFO, DEBUG;
    }

    void log(Level level, String msg);

    void log(Level level, String msg, Throwable t);

    void flush();
}
