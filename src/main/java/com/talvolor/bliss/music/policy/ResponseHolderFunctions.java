/*
 * Guava functions that read a holder's descriptor or its responses, or wrap a single response in a
 * holder of its own.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.Function;

public final class ResponseHolderFunctions {
	private ResponseHolderFunctions() {
	}

	public static final Function<ResponseHolder, String> DESCRIPTOR = new Function<ResponseHolder, String>() {
		@Override
		public String apply(ResponseHolder holder) {
			return holder.getDescriptor();
		}
	};

	public static final Function<ResponseHolder, Iterable<Response>> RESPONSES = new Function<ResponseHolder, Iterable<Response>>() {
		@Override
		public Iterable<Response> apply(ResponseHolder holder) {
			return holder.getResponses();
		}
	};

	/**
	 * Makes a new holder on each call; Responses uses it to give each response its own holder
	 * before grouping them by descriptor.
	 */
	public static final Function<Response, ResponseHolder> RESPONSE_HOLDER = new Function<Response, ResponseHolder>() {
		@Override
		public ResponseHolder apply(Response response) {
			return new ImmutableResponseHolder(response);
		}
	};
}
