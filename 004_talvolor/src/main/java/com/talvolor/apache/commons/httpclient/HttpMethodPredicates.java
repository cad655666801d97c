package com.talvolor.apache.commons.httpclient;

import com.google.common.base.Predicate;

import org.apache.commons.httpclient.HttpMethod;

public class HttpMethodPredicates {

	/**
	 * True for a method whose response status is a server error (500-599).
	 */
	public static final Predicate<HttpMethod> STATUS_5XX = new Predicate<HttpMethod>() {
		@Override
		public boolean apply(HttpMethod method) {
			int status = method.getStatusCode();
			return status >= 500 && status < 600;
		}
	};
}
