/*
 * Guava predicates that test whether an Execution's state is SUCCESS or FAILURE, for use with
 * filters. Both call getState on the execution.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.google.common.base.Predicate;

public class ExecutionPredicates {

	public final static Predicate<Execution> SUCCESS = new Predicate<Execution>() {

		@Override
		public boolean apply(Execution execution) {
			return execution.getState().equals(Execution.State.SUCCESS);
		}

	};

	public final static Predicate<Execution> FAILURE = new Predicate<Execution>() {

		@Override
		public boolean apply(Execution execution) {
			return execution.getState().equals(Execution.State.FAILURE);
		}

	};
}
