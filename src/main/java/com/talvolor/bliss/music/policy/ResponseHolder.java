package com.talvolor.bliss.music.policy;

import com.talvolor.util.ParameterisedRunnable;

/**
 * Holds the responses offered for one kind of non-compliance.
 */
public interface ResponseHolder {
	String getDescriptor();

	Iterable<Response> getResponses();

	void forEachResponseParallel(ParameterisedRunnable<Response> closure);
}
