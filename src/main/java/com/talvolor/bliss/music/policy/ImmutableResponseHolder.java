/*
 * Wraps exactly one Response as a ResponseHolder. The descriptor comes from the response,
 * getResponses returns a one-element list, and forEachResponseParallel runs the closure once on
 * the calling thread.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.util.ParameterisedRunnable;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;

public class ImmutableResponseHolder implements ResponseHolder, Serializable {

	private final Response	response;

	public ImmutableResponseHolder(Response response) {
		// Rejecting null here means the delegating methods can call response without checking.
		if (null == response)
			throw new NullPointerException("Response must not be null");
		this.response = response;
	}

	@Override
	public String getDescriptor() {
		return response.getDescriptor();
	}

	@Override
	public Iterable<Response> getResponses() {
		return ImmutableList.of(response);
	}

	@Override
	public void forEachResponseParallel(ParameterisedRunnable<Response> closure) {
		// With one response there is nothing to run side by side, so the closure runs once,
		// synchronously.
		closure.run(response);
	}

	@Override
	public String toString() {
		return "[" + response.toString() + "]";
	}
}
