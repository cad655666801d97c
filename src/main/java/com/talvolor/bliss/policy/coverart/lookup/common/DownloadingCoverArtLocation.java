/*
 * Reads cover art from a URL that subclasses supply through asUrl, treating http and file URLs
 * differently from any other protocol. exists checks an HTTP URL through NetUtils, checks a file
 * URL on disk, and assumes any other protocol exists. getInput opens the connection, applies the
 * HTTP configuration and fixed ten-second connect and read timeouts, then opens the stream on the
 * shared five-thread pool under an overall time limit (15 seconds by default). getSizeInBytes
 * tries HEAD and then GET through commons HttpClient for http URLs, reads the file length for file
 * URLs, and otherwise defers to the parent class.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.platform.util.NetUtils;
import com.talvolor.util.HttpURLConnectionUtils;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.TimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

abstract class DownloadingCoverArtLocation extends DefaultCoverArtLocation {

	private static final Logger LOG = Logger.getLogger(DownloadingCoverArtLocation.class);

	/**
	 * Overall limit in milliseconds for opening a stream in getInput when the one-argument
	 * constructor is used.
	 */
	private static final long DEFAULT_TIMEOUT = 15000;
	protected final HttpClientConfiguration httpConfig;
	private final long timeout;

	/**
	 * One static pool serves every instance, so at most five stream opens run at once across all
	 * locations; the threads are daemons, so a hung open does not keep the JVM running.
	 */
	static final ExecutorService executor = Executors.newFixedThreadPool(5,
			ThreadFactories.daemonWithNameFormat(DownloadingCoverArtLocation.class.getSimpleName() + "-%s"));

	DownloadingCoverArtLocation(HttpClientConfiguration httpConfig) {
		this(httpConfig, DEFAULT_TIMEOUT);
	}

	DownloadingCoverArtLocation(HttpClientConfiguration httpConfig, long timeout) {
		this.timeout = timeout;
		this.httpConfig = httpConfig;
	}


	@Override public URI getIdentifier() {
		try {
			// A URISyntaxException is rethrown unchecked through Throwables.propagate, so callers
			// see no checked exception.
			return asUrl().toURI();
		} catch (URISyntaxException e) {
			throw Throwables.propagate(e);
		}
	}

	protected abstract URL asUrl();

	public boolean exists() {
		final URL url = asUrl();

		// startsWith("http") also matches "https", so both go through the HttpURLConnection cast,
		// which relies on openConnection returning an HTTP connection for such URLs.
		if (url.getProtocol().startsWith("http")) {
			HttpURLConnection openConnection = null;

			try {
				openConnection = (HttpURLConnection) openConnection(url);
				return NetUtils.exists(openConnection);
			} catch (IOException e) {
				LOG.warn("Failed to open connection to " + url + " to discover if it exists");
				return false;
			} finally {
				// Disconnecting in finally frees the HTTP connection whether the check returns
				// true, returns false or throws.
				if (openConnection != null) {
					openConnection.disconnect();
				}
			}
		} else if	( url.getProtocol().startsWith("file")) {
			try {
				return new File(url.toURI()).exists();
			} catch (URISyntaxException e) {
				throw Throwables.propagate(e);
			}
		} else {
			// Protocols other than http, https and file are reported as existing without any
			// check.
			return true;
		}
	}

	/**
	 * Both exists and getInput obtain their connection here, so an override changes how either one
	 * connects.
	 */
	protected URLConnection openConnection(final URL url) throws IOException {
		return url.openConnection();
	}

	@Override
	public final InputStream getInput() throws IOException {
		return getInput(asUrl(), httpConfig);
	}

	protected InputStream openInputStream(final URLConnection openConnection) throws IOException {
		// Only the lowercase "http" protocol is checked; an https URL skips the status check and
		// goes straight to getInputStream.
		final boolean isHttp = asUrl().getProtocol().toLowerCase().equals("http");
		if (isHttp) {
			final HttpURLConnection httpConn = (HttpURLConnection)openConnection;
			// A non-200 status is only logged; getInputStream still runs and, for error statuses,
			// HttpURLConnection throws an IOException from it.
			if (httpConn.getResponseCode()!= HttpURLConnection.HTTP_OK) {
				LOG.error(HttpURLConnectionUtils.getErrorString(httpConn));
			}
		}

		return openConnection.getInputStream();
	}

	protected InputStream getInput(URL url, final HttpClientConfiguration httpConfig)
			throws IOException {
		final URLConnection conn = openConnection(url);
		// The configuration is applied first, so the ten-second timeouts set next replace any
		// timeouts it chose.
		httpConfig.configure(conn);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// Shared with the worker task, so that a stream which opens after the caller has given up
		// is closed by the worker instead of being left open.
		final AtomicBoolean abandoned = new AtomicBoolean(false);

		try {
			final TimeLimiter timeoutThread = new SimpleTimeLimiter(executor);
				// The final true lets the limiter interrupt the worker when the limit runs out;
				// with the default timeout of 15000 the caller waits at most 15 seconds.
				return timeoutThread.callWithTimeout(new Callable<InputStream> () {
					@Override
					public InputStream call() throws IOException {
						final InputStream in = openInputStream(conn);
						if (abandoned.get()) {
							in.close();
							release(conn);
						}
						return in;
					}
				}, timeout, TimeUnit.MILLISECONDS, true);
		} catch (final UncheckedTimeoutException uncheckedE) {
			// The flag is set before the connection is released, so a worker that still finishes
			// its open sees it and closes the stream; the timeout reaches the caller as an
			// IOException.
			abandoned.set(true);
			release(conn);
			final String msg = "Timed out when trying to see if " + conn.getURL() + " exists, will return false";
			LOG.warn(msg, uncheckedE);
			throw new IOException(msg, uncheckedE);
		} catch (final Exception e) {
			// For any other failure the connection is released too; an IOException is rethrown
			// unchanged and anything else is wrapped unchecked.
			abandoned.set(true);
			release(conn);
			if (e instanceof IOException) {
				throw (IOException)e;
			}
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Runs open on the pool and waits up to timeoutMillis for its stream. Should the wait run
	 * out, the task is cancelled, and a stream it still opens is closed, since nobody else will.
	 */
	static InputStream openWithin(final ExecutorService pool, final Callable<InputStream> open, final long timeoutMillis)
			throws InterruptedException, ExecutionException, TimeoutException {
		// Both sides race on this one flag, and whichever sets it first decides who closes the
		// stream.
		final AtomicBoolean streamClaimed = new AtomicBoolean(false);
		final Future<InputStream> isFuture = pool.submit(new Callable<InputStream>() {
			@Override
			public InputStream call() throws Exception {
				final InputStream opened = open.call();
				// getAndSet returns the previous value, so true here means the caller's timeout
				// branch claimed the flag before the stream was opened.
				if (streamClaimed.getAndSet(true)) {
					// the caller has stopped waiting, so nobody else will close it
					IOUtils.closeQuietly(opened);
				}
				return opened;
			}
		});
		try {
			return isFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (final TimeoutException e) {
			// Winning the compareAndSet means the task had not finished opening, so it is
			// cancelled, and should it still open a stream its own getAndSet sees true and closes
			// it; losing means the task already claimed the flag, so get() waits for that stream
			// so it can be closed here.
			if (streamClaimed.compareAndSet(false, true)) {
				isFuture.cancel(true);
			} else {
				// the stream was opened just as the wait ran out
				IOUtils.closeQuietly(isFuture.get());
			}
			// In both branches the caller still gets the original TimeoutException.
			throw e;
		}
	}

	private static void release(final URLConnection conn) {
		// Only HTTP connections hold a socket that disconnect frees; other connection types are
		// left as they are.
		if (conn instanceof HttpURLConnection) {
			((HttpURLConnection) conn).disconnect();
		}
	}

	@Override public long getSizeInBytes() throws IOException {
		final URL location = asUrl();

		// equalsIgnoreCase("http") means an https URL falls through to the parent's
		// getSizeInBytes, unlike in exists.
		if (location.getProtocol().equalsIgnoreCase("http")) {
			final Set<String> messages = Sets.newHashSet();
			// The HEAD attempt runs first and the GET attempt runs only when HEAD gives a non-200
			// status or too short a length.
			PROTOCOL:
				for (final HttpMethodBase httpMethod : new HttpMethodBase[] {new HeadMethod(location.toString()), new GetMethod(location.toString())}) {

					httpConfig.configure(httpMethod);

					// A fresh HttpClient is made for each attempt.
					final HttpClient httpClient = new HttpClient();
					try {
						final int executeMethod = httpClient.executeMethod(httpMethod);
						// A non-200 status is recorded and the next method is tried.
						if (executeMethod!=200) {
							messages.add("Couldn't get size because URL " + location + " wasn't queried successfully, returned " + httpMethod.getStatusLine().toString() + (httpMethod.getResponseBodyAsString()!=null ? "\n" + httpMethod.getResponseBodyAsString() : ""));
							continue PROTOCOL;
						}

						// commons HttpClient returns -1 when no length header is present, so a
						// HEAD reply without one falls under the check below and GET is tried.
						final long contentLength = httpMethod.getResponseContentLength();

						// Lengths below 134 bytes are not accepted; try the next method
						if (contentLength < 134) {
							continue PROTOCOL;
						}

						return contentLength;
					} catch (final HttpException e) {
						final String msg = "Protocol exception when executing " + location;
						LOG.warn(msg, e);
						throw e;
					} catch (final IOException e) {
						final String msg = "Transport exception when executing " +  location;
						LOG.warn(msg, e);
						throw e;
					} finally {
						// Runs after every attempt, including continue and return, so each
						// method's connection is released.
						httpMethod.releaseConnection();
					}
				}

			// Reached when neither HEAD nor GET gave a 200 with a length of at least 134. The collected messages may
			// be empty if both returned 200. Throwables.propagate makes this a RuntimeException.
			throw Throwables.propagate(new CoverArtException(Joiner.on(",").join(messages)));

		} else if (location.getProtocol().equalsIgnoreCase("file")) {
			try {
				// Using the URI's path decodes percent escapes, so a path with %20 finds the file
				// with a space; File.length gives 0 for a file that does not exist.
				final File file = new File(location.toURI().getPath()); return file.length();
			} catch (URISyntaxException e) {
				throw Throwables.propagate(e);
			}
		} else {
			return super.getSizeInBytes();
		}
	}
}
