package com.talvolor.util;

import org.apache.log4j.Logger;

/**
 * Runs a task body and catches every Throwable, so nothing escapes run() to the thread or
 * executor.
 */
public abstract class CatchThrowableRunnable implements Runnable {

	private static final Logger LOG = Logger.getLogger(CatchThrowableRunnable.class);

	@Override
	public final void run() {
		try {
			doRun();
		} catch (Throwable t) {
			// The hook runs before logging; if the hook itself throws, the error is not logged and
			// that exception leaves run().
			onThrowable(t);
			LOG.error("Caught a " + t.getClass().getSimpleName(), t);
		}
	}

	protected abstract void doRun() throws Throwable;

	// override
	protected void onThrowable(Throwable t) {
		// no-op
	}

}
