/*
 * Checks that an aggregated response with a stop-after-first strategy still stops after its first
 * child once it has been serialised and deserialised.
 */
package com.talvolor.bliss.music.policy;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Execution;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

public class AggregatedResponseTest {

	/**
	 * Returns RETURN after every execution. It is Serializable so the round trip can copy it.
	 */
	private static final class StopAfterFirst implements WrappedExecutionStrategy, Serializable {
		@Override
		public PostExecutionDecision decidePostExecution(Execution execution) {
			return PostExecutionDecision.RETURN;
		}
	}

	@Test
	public void aStopEarlyAggregateStillStopsEarlyAfterSerialisation() {
		final AggregatedResponse copy = SerializationUtils.roundtrip(new AggregatedResponse("Fix", ImmutableList.of(
				new AggregatedResponse("Tag", ImmutableList.<Response> of()), new AggregatedResponse("Art", ImmutableList.<Response> of())),
				new StopAfterFirst()));
		// A one-element array lets the anonymous function count calls.
		final int[] executed = { 0 };

		copy.execute(new Function<Response, Execution>() {
			@Override
			public Execution apply(Response response) {
				executed[0]++;
				return SuccessfulResponseExecution.costing(1);
			}
		});

		// Only one of the two children ran.
		assertEquals(1, executed[0]);
	}
}
