package com.talvolor.apache.commons.httpclient;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;

public class MethodUtils {

	/**
	 * The work done with an HTTP method (sending it and reading its response), kept with the
	 * method.
	 */
	public static abstract class BaseMethodExecutor<T> {

		private final HttpMethod method;

		public BaseMethodExecutor(HttpMethod method) {
			this.method = method;
		}

		public HttpMethod getMethod() {
			return method;
		}

		public abstract T execute() throws Exception;
	}

	/**
	 * Wraps an exception that no caller expected as an IOException, keeping it as the cause.
	 */
	public static IOException newGenericExceptionUnexpected(Exception e) {
		return new IOException("Unexpected exception when executing HTTP method: " + e, e);
	}

	/**
	 * The URI of the post with its parameters, as uri?name=value&amp;..., for logging.
	 */
	public static String uriAndParamsAsString(PostMethod post) {
		StringBuilder result = new StringBuilder();
		try {
			result.append(post.getURI().toString());
		} catch (URIException e) {
			result.append(post.getPath());
		}
		char separator = '?';
		for (NameValuePair param : post.getParameters()) {
			result.append(separator).append(param.getName()).append('=').append(param.getValue());
			separator = '&';
		}
		return result.toString();
	}
}
