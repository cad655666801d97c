/*
 * Forwards every TaggedListener callback to the wrapped listener except shutdown, which does
 * nothing here. Subclasses can override single callbacks and still reach the wrapped listener
 * directly through the protected field.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedListener;

public class DefaultWrapperTaggedListener implements TaggedListener {
	
	protected final TaggedListener wrapped;
	
	public DefaultWrapperTaggedListener(TaggedListener wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void taggedModelCleared() {
		wrapped.taggedModelCleared();
	}

	@Override
	public void stop() {
		wrapped.stop();
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void deleted(Tagged... tagged) {
		wrapped.deleted(tagged);
	}

	@Override
	public void updated(Tagged... tagged) {
		wrapped.updated(tagged);
	}

}
