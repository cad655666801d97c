/*
 * Singleton log that discards every message and every flush request.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivityLog;

public class NullActivityLog implements ActivityLog {
	public static final NullActivityLog INSTANCE = new NullActivityLog();
	
	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private NullActivityLog() {
	}

	@Override
	public void log(Level level, String message) {
	}

    @Override
    public void flush() {
    }

    @Override
    public void log(Level level, String message, Throwable t) {
    }
}
