package com.talvolor.mapdb;

import java.util.concurrent.Executor;

/**
 * Runs the work done against a MapDB database.
 */
public interface MapDbExecutor extends Executor {

	/**
	 * Runs each task at once on the calling thread.
	 */
	static MapDbExecutor sameThread() {
		return new MapDbExecutor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		};
	}
}
