/*
 * Holds an execution outcome whose compliance object is built lazily from a supplier and then
 * reused. createCompliance calls the supplier on first use and keeps the result in a one-element
 * immutable list. getResponses and toString both go through createCompliance, so whichever of them
 * runs first triggers the build. getResponses flattens the response holders that each created
 * compliance yields for the given broker.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;

import io.vavr.collection.List;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

public abstract class AbstractAssessorExecution<T extends AbstractAssessorExecution<T, A>, A extends Compliance> extends Execution.ExecutionImpl<T> implements AssessorExecution, ComplianceAssessmentExecution<A>, AssessorExecution.SelfExecution<T> {
	private Supplier<A> compCreator;
	/**
	 * Stays null until the first createCompliance call; after that it always holds exactly one
	 * element.
	 */
	private ImmutableList<A> createdComp;

	public AbstractAssessorExecution(Execution.State state, Optional<String> message, Option<Throwable> exception, int cost, AlbumMapper.AlbumUpdate anyUpdate, Supplier<A> compCreator) {
		super(state, message, exception, cost, anyUpdate);
		this.compCreator = compCreator;
	}

	@Override
	public Iterable<ResponseHolder> getResponses(ResponseBroker responseBroker) {
		return List.ofAll(createCompliance())
				.flatMap(c -> c.getResponses(responseBroker));
	}


	@Override
	public Collection<A> createCompliance() {
		// The supplier runs only on the first call, and later calls return the same list. If the
		// supplier returns null, Guava's ImmutableList.of throws a NullPointerException.
		if(createdComp == null) {
			createdComp = ImmutableList.of(compCreator.get());
		}
		return createdComp;
	}


	@SuppressWarnings("unchecked")
	private T getThis() {
		return (T) this;
	}


	@Override
	public String toString() {
		// Calling createCompliance here means printing the object can itself invoke the supplier.
		Collection<A> c = createCompliance();
		return toStringHelper()
				.add("compliance", c)
				.toString();
	}
}
