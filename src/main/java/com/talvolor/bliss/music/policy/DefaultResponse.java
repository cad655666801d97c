/*
 * Base response whose descriptor is fixed at construction and defaults to the simple class name.
 * It is always executable, never needs confirmation, and its title is the description cut to 25
 * characters.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.util.Option;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public abstract class DefaultResponse implements Serializable, Response {

	private final String descriptor;

	protected DefaultResponse() {
		this(Option.<String>none());
	}

	protected DefaultResponse(Option<String> descriptor) {
		// getClass gives the runtime subclass, so the default descriptor names the concrete
		// response, not DefaultResponse.
		this.descriptor = descriptor.getOrElse(getClass().getSimpleName());
	}

	@Override
	public String getDescriptor() {
		return descriptor;
	}

	@Override
	public String toString() {
		return getDescriptor();
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean requiresConfirmation() {
		return false;
	}

	@Override
	public String getTitle() {
		// StringUtils.abbreviate keeps strings of up to 25 characters and cuts longer ones to 22
		// characters plus "..."; a null description stays null.
		return StringUtils.abbreviate(getDescription(), 25);
	}
}
