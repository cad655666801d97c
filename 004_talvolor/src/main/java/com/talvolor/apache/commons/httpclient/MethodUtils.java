package com.talvolor.apache.commons.httpclient;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;

import com.talvolor.util.ThreadFactories;

public class MethodUtils {

	private static final ExecutorService TIMEOUT_EXECUTOR = Executors
			.newCachedThreadPool(ThreadFactories.daemonWithNameFormat("http-method-executor-%s"));

	/**
	 * The work done with an HTTP method (sending it and reading its response), kept with the
	 * method so that it can be aborted when it takes too long.
	 */
	public static abstract class BaseMethodExecutor<T> implements Callable<T> {

		private final HttpMethod method;

		public BaseMethodExecutor(HttpMethod method) {
			this.method = method;
		}

		public HttpMethod getMethod() {
			return method;
		}

		public abstract T execute() throws Exception;

		@Override
		public T call() throws Exception {
			return execute();
		}
	}

	/**
	 * Runs the executor on another thread and waits at most timeoutMillis for it. On timeout or
	 * interruption the method is aborted, so the connection is given up.
	 */
	public static <T> T executeMethodWithClientSideTimeout(int timeoutMillis, BaseMethodExecutor<T> executor)
			throws TimeoutException, ExecutionException, InterruptedException {
		Future<T> future = TIMEOUT_EXECUTOR.submit((Callable<T>) executor);
		try {
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (TimeoutException | InterruptedException e) {
			executor.getMethod().abort();
			future.cancel(true);
			throw e;
		}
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
