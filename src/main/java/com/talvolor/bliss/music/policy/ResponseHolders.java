package com.talvolor.bliss.music.policy;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.talvolor.util.ParameterisedRunnable;

import java.io.Serializable;
import java.util.List;
import java.util.function.Supplier;

/**
 * Factories for ResponseHolder.
 */
public final class ResponseHolders {
	private ResponseHolders() {
	}

	public static final Function<Response, ResponseHolder> OF_RESPONSE = ResponseHolderFunctions.RESPONSE_HOLDER;

	public static ResponseHolder ofResponse(Response response) {
		return new ImmutableResponseHolder(response);
	}

	public static ResponseHolder of(Response response) {
		return new ImmutableResponseHolder(response);
	}

	/**
	 * The responses are made by the supplier each time they are asked for.
	 */
	public static ResponseHolder of(String descriptor, Supplier<? extends Iterable<? extends Response>> responses) {
		return new LazyResponseHolder(descriptor, responses);
	}

	/**
	 * Keeps each response of each holder as it is.
	 */
	public static ResponseHolder aggregated(Iterable<ResponseHolder> holders) {
		return new AggregatedResponseHolder(holders);
	}

	/**
	 * One response, with the given title, that executes all the responses of the holders.
	 */
	public static ResponseHolder aggregated(String title, List<ResponseHolder> holders) {
		return new FacadeResponseHolder(title, holders);
	}

	/**
	 * One response, titled after the responses it holds, that executes all the responses of the
	 * holders.
	 */
	public static ResponseHolder aggregatedFacade(List<ResponseHolder> holders) {
		return new FacadeResponseHolder(null, holders);
	}

	/**
	 * Runs the closure on each response in turn; shows as its descriptor in brackets.
	 */
	private abstract static class SequentialResponseHolder implements ResponseHolder, Serializable {
		@Override
		public void forEachResponseParallel(ParameterisedRunnable<Response> closure) {
			for (Response response : getResponses()) {
				closure.run(response);
			}
		}

		@Override
		public String toString() {
			return "[" + getDescriptor() + "]";
		}
	}

	private static final class LazyResponseHolder extends SequentialResponseHolder {
		private final String descriptor;
		private final Supplier<? extends Iterable<? extends Response>> responses;

		private LazyResponseHolder(String descriptor, Supplier<? extends Iterable<? extends Response>> responses) {
			this.descriptor = descriptor;
			this.responses = responses;
		}

		@Override
		public String getDescriptor() {
			return descriptor;
		}

		@Override
		public Iterable<Response> getResponses() {
			return ImmutableList.copyOf(responses.get());
		}
	}

	private static final class FacadeResponseHolder extends SequentialResponseHolder {
		private final String title;
		private final List<ResponseHolder> holders;

		private FacadeResponseHolder(String title, List<ResponseHolder> holders) {
			this.title = title;
			this.holders = ImmutableList.copyOf(holders);
		}

		@Override
		public String getDescriptor() {
			return Joiner.on(",").join(ImmutableSet.copyOf(Iterables.transform(holders, ResponseHolderFunctions.DESCRIPTOR)));
		}

		/**
		 * No response when the holders have none.
		 */
		@Override
		public Iterable<Response> getResponses() {
			List<Response> responses = ImmutableList.copyOf(Iterables.concat(Iterables.transform(holders, ResponseHolderFunctions.RESPONSES)));
			if (responses.isEmpty()) {
				return ImmutableList.of();
			}
			return ImmutableList.<Response> of(title == null ? new AggregatedResponse(responses) : new AggregatedResponse(title, responses));
		}
	}
}
