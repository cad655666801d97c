/*
 * Base class for every call in this package; each subclass supplies only the full request URL
 * through createQuery. createGetMethod builds a GET for that URL and applies the HTTP
 * configuration to it. toString, hashCode and equals are all computed from createQuery, so two
 * calls count as equal exactly when they produce the same URL.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public abstract class MusicBrainzCall {

	private final HttpClientConfiguration httpConfig;

	public MusicBrainzCall(final HttpClientConfiguration httpConfig) {
		this.httpConfig = httpConfig;
	}

	protected Supplier<GetMethod> getMethodSupplier() {
		// createGetMethod runs at once, not lazily, and every get on the returned supplier gives
		// that same instance.
		return Suppliers.memoize(Suppliers.ofInstance(createGetMethod()));
	}

	protected GetMethod createGetMethod() {
		final GetMethod getMethod = new GetMethod(createQuery());
		httpConfig.configure(getMethod);
		return getMethod;
	}


	/**
	 * The result must depend only on the call's own fields, because equals and hashCode call it on
	 * every use.
	 */
	protected abstract String createQuery();

	protected HttpClientConfiguration getHttpConfig() {
		return httpConfig;
	}

	@Override
	public String toString() {
		return createQuery();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(createQuery()).toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof MusicBrainzCall)) {
			return false;
		}

		final MusicBrainzCall compare = (MusicBrainzCall) obj;
		// Only the URLs are compared: the HTTP configuration and the concrete subclass are not
		// considered.
		return new EqualsBuilder()
		.append(compare.createQuery(), createQuery())
		.isEquals();
	}
}
