/*
 * Adapts a RemediatingResponseChooser to ResponseRecommender: partitioning runs the chooser
 * through AssessAndRemediateDriver.ResponsePartitioner, and recommendation returns the chooser's
 * own output, so both methods depend on the one chooser fixed at construction.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.util.Tuple;

import io.vavr.Tuple2;

import java.util.List;
import java.util.stream.Stream;

class ResponseChooserResponseRecommender<C extends Compliance> implements ResponseRecommender<C> {
	private final RemediatingResponseChooser<C> responseChooser;

	ResponseChooserResponseRecommender(RemediatingResponseChooser<C> responseChooser) {
		this.responseChooser = responseChooser;
	}

	@Override
	public Tuple2<List<Response>, List<Response>> partitionResponses(C comp, Stream<Response> responses) {
		Tuple<List<Response>, List<Response>> partitioned = new AssessAndRemediateDriver.ResponsePartitioner<>(responseChooser).partition(comp, responses);
		// Copies the project Tuple into a vavr Tuple2, keeping element a first and b second, to
		// match the interface's return type.
		return io.vavr.Tuple.of(partitioned.a(), partitioned.b());
	}

	@Override
	public Stream<Response> recommendResponsesToRemediate(C comp, Stream<Response> responses) {
		return responseChooser.apply(comp, responses);
	}
}
