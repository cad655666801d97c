/*
 * Reads, probes and sizes a cover art image at a URL that each subclass supplies through asUrl.
 * The URL scheme picks the path: HTTP uses a URLConnection or commons-httpclient HEAD/GET
 * requests, file URLs use the local File, and other schemes get a default answer. getInput opens a
 * connection, applies the HTTP client configuration and fixed 10 s connect and read timeouts, then
 * opens the stream on a shared pool so that an overall time limit can cut it off. Subclasses can
 * override openConnection, openInputStream and supportsHead to change how requests are made.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.HttpMethodPredicates;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.platform.util.NetUtils;
import com.talvolor.util.HttpURLConnectionUtils;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.log4j.Logger;

abstract class DownloadingCoverArtLocation extends DefaultCoverArtLocation {

	private static final Logger LOG = Logger.getLogger(DownloadingCoverArtLocation.class);

	/**
	 * Overall limit in milliseconds for getInput's stream-opening call (15 s), measured on top of
	 * the per-phase 10 s connect and read timeouts.
	 */
	private static final long DEFAULT_TIMEOUT = 15000;

	protected final HttpClientConfiguration httpConfig;
	private final long timeout;

	/**
	 * Shared by every instance and subclass: at most five stream-opening calls run at once, and
	 * further calls queue on the fixed pool.
	 */
	static final ExecutorService executor = Executors.newFixedThreadPool(5,
			ThreadFactories.daemonWithNameFormat(DownloadingCoverArtLocation.class.getSimpleName() + "-%s"));

	DownloadingCoverArtLocation(HttpClientConfiguration httpConfig) {
		this(httpConfig, DEFAULT_TIMEOUT);

	}

	/**
	 * timeout is in milliseconds, because getInput passes it with TimeUnit.MILLISECONDS.
	 */
	DownloadingCoverArtLocation(HttpClientConfiguration httpConfig, long timeout) {
		this.timeout = timeout;
		this.httpConfig = httpConfig;
	}

	@Override
	public URI getIdentifier() {
		try {
			// A null URL becomes a NullPointerException that names the concrete class, and a URL
			// that is not a valid URI is rethrown unchecked.
			Optional<URL> asUrl = Optional.ofNullable(asUrl());
			if (!asUrl.isPresent())
				throw new NullPointerException("Returned a null asUrl in " + this.getClass().getName());

			return asUrl.get().toURI();
		} catch (URISyntaxException e) {
			throw Throwables.propagate(e);
		}
	}

	protected abstract URL asUrl();

	public boolean exists() {

		URL url = asUrl();

		// The "http" prefix also matches https. The connection is disconnected in finally whether
		// the check returns or fails, and an IOException counts as "does not exist".
		if (url.getProtocol().startsWith("http")) {

			HttpURLConnection openConnection = null;

			try {
				openConnection = (HttpURLConnection) openConnection(url);
				return NetUtils.exists(openConnection);
			} catch (IOException e) {
				LOG.warn("Failed to open connection to " + url + " to discover if it exists");
				return false;
			} finally {
				if (openConnection != null) {
					openConnection.disconnect();
				}

			}
		} else if (url.getProtocol().startsWith("file")) {
			// Rethrows unchecked if the file URL cannot be turned into a URI.
			try {
				return new File(url.toURI()).exists();
			} catch (URISyntaxException e) {
				throw Throwables.propagate(e);
			}
		} else {
			// assume it does
			return true;
		}
	}

	/**
	 * Opens a connection to the given {@link URL}
	 *
	 * @param url
	 * @return
	 * @throws IOException
	 */
	protected URLConnection openConnection(URL url) throws IOException {
		// Both exists and getInput open connections through this method, so an override changes
		// both.
		return url.openConnection();
	}

	@Override
	public final InputStream getInput() throws IOException {

		return getInput(asUrl(), httpConfig);
	}

	/**
	 * Open the input stream to the connection.
	 *
	 * This allows implementations to handle response codes under the
	 * superclass's guidance
	 *
	 * @param openConnection
	 * @return
	 * @throws IOException
	 */
	protected InputStream openInputStream(URLConnection openConnection) throws IOException {
		// Only a plain http scheme, in any case, gets the non-200 status logged. The stream is
		// still requested, and for a 4xx or 5xx status HttpURLConnection.getInputStream throws an
		// IOException itself.
		if (asUrl().getProtocol().toLowerCase().equals("http")) {
			final HttpURLConnection httpConn = (HttpURLConnection) openConnection;
			if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LOG.error(HttpURLConnectionUtils.getErrorString(httpConn));
			}
		}

		return openConnection.getInputStream();
	}

	/**
	 * Opens the input stream to the given location, giving up once the
	 * configured timeout has elapsed.
	 *
	 * @param location
	 * @return the input stream
	 * @throws IOException
	 */
	protected InputStream getInput(URL location, HttpClientConfiguration httpConfig) throws IOException {

		final URLConnection conn = openConnection(location);

		// configure runs first, so these fixed 10 s values replace any connect or read timeout
		// that it sets.
		httpConfig.configure(conn);

		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);

		TimeLimiter timeoutThread = new SimpleTimeLimiter(executor);

		try {
			// Runs openInputStream on the shared executor. If it has not finished within timeout
			// ms, the worker is interrupted and UncheckedTimeoutException is thrown.
			return timeoutThread.callWithTimeout(new Callable<InputStream>() {

				@Override
				public InputStream call() throws IOException {

					return openInputStream(conn);
				}
			}, timeout, TimeUnit.MILLISECONDS, true);
		} catch (UncheckedTimeoutException e) {
			// On a timeout, an HTTP connection is disconnected to drop its socket, and the timeout
			// is turned into an IOException so callers deal with one checked type.
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
			String msg = "Timed out when trying to see if " + conn.getURL() + " exists, will return false";
			LOG.warn(msg, e);
			throw new IOException(msg, e);
		} catch (Exception e) {
			// IOExceptions from the task are passed through as they are, and any other exception
			// is rethrown unchecked.
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw Throwables.propagate(e);
			}

		}
	}

	@Override
	public long getSizeInBytes() throws IOException {

		URL location = asUrl();

		if (location.getProtocol().equalsIgnoreCase("http")) {
			final HttpMethodBase[] methods;
			// With HEAD supported, HEAD is tried and GET is the fallback. Example: HEAD gets 405
			// and GET gets 200 with length 20480, so 20480 is returned.
			if (supportsHead())
			{
				methods = new HttpMethodBase[] { new HeadMethod(location.toString()),
						new GetMethod(location.toString()) };
			} else {
				methods = new HttpMethodBase[] { new GetMethod(location.toString()) };
			}

			Set<HttpMethodBase> failed = Sets.newHashSet();

			for (HttpMethodBase httpMethod : methods) {
				// Each method is configured separately before it runs, and each one runs on a new
				// HttpClient.
				httpConfig.configure(httpMethod);

				try {
					// Execute the method.

					int executeMethod;
					executeMethod = new HttpClient().executeMethod(httpMethod);

					// A non-200 status is recorded and the next method is tried. A 200 response
					// ends the loop, by either returning or throwing.
					if (executeMethod != HttpStatus.SC_OK) {
						failed.add(httpMethod);

					} else {
						// Below 134 bytes the answer is an IOException straight away, without
						// trying GET. A missing Content-Length reads as -1 and so also fails.
						long contentLength = httpMethod.getResponseContentLength();

						// anything smaller is taken to be a broken image
						if (contentLength < 134)
						{
							throw new IOException(
									"Cover art at " + location + " appeared to be corrupt, was " + contentLength + " bytes");
						} else {
							return contentLength;
						}
					}
				} catch (HttpException e) {
					// HttpException is a subclass of IOException, so it has to be caught first.
					// Either kind of exception ends the loop without trying the remaining methods.
					String msg = "Protocol exception when executing " + location;
					LOG.warn(msg, e);
					throw e;
				} catch (IOException e) {
					String msg = "Transport exception when executing " + location;
					LOG.warn(msg, e);
					throw e;
				} finally {
					// Release the connection.
					httpMethod.releaseConnection();
				}

			}

			// Reached only when every method returned a non-200 status. Each failure adds its
			// status line and body to the message.
			List<String> msgs = new ArrayList<String>(failed.size());

			// if we got here no methods succeeded
			for (HttpMethodBase httpMethod : failed) {
				msgs.add("Couldn't get size because URL " + location + " wasn't queried successfully, returned "
						+ httpMethod.getStatusLine().toString()
						+ (httpMethod.getResponseBodyAsString() != null ? "\n" + httpMethod.getResponseBodyAsString()
								: ""));
			}

			final String msg = Joiner.on(",").join(msgs);

			// If any failure was a 5xx, a CoverArtException is thrown through Throwables.propagate
			// and so leaves unchecked. Other statuses give a checked IOException.
			if (Iterables.any(failed, HttpMethodPredicates.STATUS_5XX)) {
				throw Throwables.propagate(new CoverArtException(msg));
			} else {
				throw new IOException(msg);
			}
		} else if (location.getProtocol().equalsIgnoreCase("file")) {
			try {

				// File.length returns 0 for a missing file rather than throwing.
				final File file = new File(location.toURI().getPath());
				return file.length();
			} catch (URISyntaxException e) {
				throw Throwables.propagate(e);
			}
		}

		// Schemes other than exact http or file, including https, use the superclass size.
		return super.getSizeInBytes();
	}

	/**
	 * An override returning false makes getSizeInBytes send only a GET.
	 */
	protected boolean supportsHead() {
		return true;
	}

}
