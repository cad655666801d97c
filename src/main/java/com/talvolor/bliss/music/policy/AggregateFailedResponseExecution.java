/*
 * Aggregate of failed executions that always reports FAILURE, zero cost and no exception, whatever
 * the children say. It still takes its message and update from the children through
 * AggregateExecution. It uses its own serialisation proxy so that reading restores this subclass
 * rather than a plain AggregateExecution.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.util.Option;

import java.io.ObjectStreamException;

public class AggregateFailedResponseExecution<T extends FailedResponseExecution> extends AggregateExecution<T> {

	private AggregateFailedResponseExecution(Iterable<T> children) {
		super(children);
	}

	/**
	 * Replaces the parent's proxy, whose readResolve would lose the subclass type.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new AggregateFailedResponseExecutionSerialisationProxy<T>(this);
	}

	private final static class AggregateFailedResponseExecutionSerialisationProxy<T extends FailedResponseExecution> extends AggregateExecutionSerialisationProxy<T> {

		public AggregateFailedResponseExecutionSerialisationProxy(AggregateFailedResponseExecution<T> failedResponseExecution) {
			super(failedResponseExecution);
		}

		/**
		 * The nested class can reach the private constructor, so the restored object keeps its
		 * fixed FAILURE state and zero cost.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new AggregateFailedResponseExecution<T>(this.children);
		}
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	public State getState() {
		return State.FAILURE;
	}

	@Override
	public Option<Throwable> getException() {
		return Option.none();
	}

	public static <T extends FailedResponseExecution> AggregateFailedResponseExecution<T> ofFailed(Iterable<T> children) {
		return new AggregateFailedResponseExecution<T>(children);
	}
}
