/*
 * Describes a piece of work by its state, cost, message and optional exception. The static
 * factories hand the building of success and failure results to the execution classes of the
 * policy package.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.music.policy.AggregateExecution;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.util.Option;

import java.util.List;

/**
 * The result of executing a response or a command.
 */
public interface Execution {

	enum State {
		IN_PROGRESS, SUCCESS, FAILURE
	}

	/**
	 * Only the success factory here sets a cost; the failure factories take none.
	 */
	int getCost();

	String getMessage();

	State getState();

	Option<Throwable> getException();

	AlbumMapper.AlbumUpdate anyUpdate();

	static Execution success(String msg, int cost) {
		return SuccessfulResponseExecution.costing(cost).message(msg);
	}

	static Execution failed(String msg) {
		return FailedResponseExecution.message(msg);
	}

	static Execution failed(String msg, Throwable t) {
		return FailedResponseExecution.message(msg, t);
	}

	/**
	 * One failure made of the given failures.
	 */
	static Execution failed(List<Execution> failures) {
		return FailedResponseExecution.of(failures);
	}
}
