/*
 * Checks that an aggregate's message skips children without one: only the first of two successful
 * executions has "Tagged", and the aggregate's message is exactly "Tagged".
 */
package com.talvolor.bliss.music.policy;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Execution;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class AggregateExecutionTest {

	@Test
	public void messageSkipsChildrenWithoutAMessage() {
		AggregateExecution<Execution> aggregate = AggregateExecution.<Execution> of(ImmutableList.<Execution> of(
				SuccessfulResponseExecution.costing(1).message("Tagged"), SuccessfulResponseExecution.costing(1)));

		assertEquals("Tagged", aggregate.getMessage());
	}
}
