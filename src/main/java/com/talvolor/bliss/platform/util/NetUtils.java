/*
 * HTTP helpers: a bliss User-Agent header, an existence check that sends HEAD and treats only 200
 * as present, and two lookups that return the first line read from a configurable URL. The
 * existence checks pass from URI to URL to HttpURLConnection. The last of these runs the
 * response-code request on a shared pool under a 15-second limit, so a server that hangs yields
 * false instead of blocking the caller.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.bliss.platform.model.Version;
import com.talvolor.util.ThreadFactories;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.TimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.Header;
import org.apache.log4j.Logger;

public class NetUtils {
	private static final Logger LOG = Logger.getLogger(NetUtils.class);
	/**
	 * All exists calls share this pool of five daemon threads. Daemon threads do not keep the JVM
	 * alive, and further concurrent checks wait in the pool's queue.
	 */
	private static final ExecutorService executorService = Executors.newFixedThreadPool(5,
			ThreadFactories.daemonWithNameFormat(NetUtils.class.getSimpleName()));

	public static final Header userAgentBliss(final Version version) {
		return new Header("User-Agent", "bliss/" + version.getAsString() + " +https://www.musictagger.example");
	}

	public static boolean exists(final URI identifier) {
		try {
			// A malformed URL is logged and reported as not existing.
			return exists(identifier.toURL());
		} catch (final MalformedURLException e) {
			LOG.error("Could create URL for " + identifier + " to check if it exists. Will return false.", e);
			return false;
		}
	}

	public static boolean exists(URL url) {
		// The protocol is compared exactly, so "https" or "ftp" throws IllegalArgumentException
		// instead of returning false.
		if (!url.getProtocol().equals("http")) {
			throw new IllegalArgumentException("Called exists for non-http URL");
		}

		HttpURLConnection connection = null;
		try {

			// The cast relies on the http check above. The finally block disconnects on both the
			// success and the failure paths.
			connection = (HttpURLConnection) url.openConnection();
			return exists(connection);
		} catch (IOException e) {
			LOG.warn(IOException.class.getSimpleName() + " when checking for " + url + " existence. Will return false.",
					e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return false;
	}

	public static boolean exists(final HttpURLConnection connection) {
		try {
			connection.setRequestMethod("HEAD");
			// Connect and read are limited to 10 seconds each, and the outer limiter caps the
			// whole call at 15 seconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			TimeLimiter timeoutThread = new SimpleTimeLimiter(executorService);
			// The final true asks the limiter to interrupt the worker thread when the time runs
			// out.
			return timeoutThread.callWithTimeout(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					try {
						// Only 200 counts as existing; any other code, such as 404 or 204, gives
						// false.
						return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
					} catch (IOException e) {
						LOG.warn("Failed to get response code for " + connection.getURL());
						return false;
					}
				}
			}, 15, TimeUnit.SECONDS, true);
		} catch (UncheckedTimeoutException e) {
			LOG.warn("Timed out when trying to see if " + connection.getURL() + " exists, will return false", e);
		} catch (IOException e) {
			LOG.warn(IOException.class.getSimpleName() + " when checking for " + connection.getURL()
					+ " existence. Will return false.", e);
		} catch (Exception e) {
			LOG.warn("Unexpected exception when trying to see if " + connection.getURL() + " exists, will return false",
					e);
		}
		return false;
	}

	/**
	 * Obtain external IP address (likely outside of host's NAT), from the address that the
	 * bliss.externalIpUrl system property names, by default checkip.amazonaws.com.
	 */
	public static String getExternalIpAddress() throws IOException {
		// The system property overrides the default URL. Only the first line is returned, and it
		// is null if the body is empty. The stream is closed in finally, and a read failure
		// propagates as IOException.
		URL whatismyip = new URL(System.getProperty("bliss.externalIpUrl", "http://checkip.amazonaws.com"));
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
			return in.readLine();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Obtain country from geo-location of external IP address. (via the address that the
	 * bliss.geoLocationCountryUrl system property names, by default ipinfo.io/country)
	 */
	public static String getGeoLocationCountry() throws IOException {
		// This follows the same pattern as getExternalIpAddress: the URL comes from a property
		// with a default, the first line is returned, and the reader is closed in finally.
		URL countryUrl = new URL(System.getProperty("bliss.geoLocationCountryUrl", "https://ipinfo.io/country"));
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(countryUrl.openStream()));
			return in.readLine();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
