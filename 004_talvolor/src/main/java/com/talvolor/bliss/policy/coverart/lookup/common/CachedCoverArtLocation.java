/*
 * Wraps a DownloadingCoverArtLocation so that its content is copied into a file under CACHE_DIR,
 * named from the URL-encoded location, and later reads come from that file. getInput runs the
 * cache check and the download on the shared executor under the timeout. downloadEagerly copies
 * the wrapped location's stream on copyExecutor, waits up to the same timeout, and makes up to
 * three tries when an IOException is thrown. exists and getSizeInBytes look at the cache file
 * first and fall back to the wrapped location. Serialisation carries only the wrapped location and
 * the timeout.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Adapts a {@link DownloadingCoverArtLocation} for eager, synchronous, downloading caching with a timeout.
 * Usually you would use it as a decorator to wrap the DownloadingCoverArtLocation, adding timeout, caching and retry capabilities.
 */
@SuppressWarnings("serial")
public class CachedCoverArtLocation extends DefaultCoverArtLocation implements Serializable {

	private static final Logger LOG = Logger.getLogger(CachedCoverArtLocation.class);
	/**
	 * 30 seconds, used when no timeout is given.
	 */
	private static final long DEFAULT_TIMEOUT_MILLIS = 30 * 1000L;
	/**
	 * One pool of 5 daemon threads is shared by every instance. It runs the time-limited
	 * lookups, and it does not keep the JVM alive.
	 */
	static final ExecutorService executor = Executors.newFixedThreadPool(5, ThreadFactories.daemonWithNameFormat(DownloadingCoverArtLocation.class.getSimpleName() + "-%s"));
	/**
	 * Separate daemon pool for the copy tasks, so they never queue behind the lookups waiting on them.
	 */
	private static final ExecutorService copyExecutor = Executors.newCachedThreadPool(ThreadFactories.daemonWithNameFormat(DownloadingCoverArtLocation.class.getSimpleName() + "-copy-%s"));
	public static final File CACHE_DIR = new File(PlatformUtils.WORKING_TMP_DIRECTORY, "bliss-download-cache");
	/**
	 * The same value bounds both the whole getInput call and the wait for each copy inside it.
	 */
	private final long timeout;
	private final DownloadingCoverArtLocation cal;

	public CachedCoverArtLocation(DownloadingCoverArtLocation cal) {
		this(cal, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Creates a new location adapted for download and cache.
	 * @param cal The location to adapt.
	 * @param timeout The timeout for downloading.
	 */
	public CachedCoverArtLocation(DownloadingCoverArtLocation cal, long timeout) {
		this.cal = cal;
		this.timeout = timeout;
	}

	private Object writeReplace() throws ObjectStreamException {
		// Serialises a proxy instead, so only the wrapped location and the timeout are written.
		return new CachedCoverArtLocationSerialisationProxy(this.cal, this.timeout);
	}

	private static final class CachedCoverArtLocationSerialisationProxy implements Serializable {

		private final long timeout;
		private final DownloadingCoverArtLocation cal;

		public CachedCoverArtLocationSerialisationProxy(DownloadingCoverArtLocation cal, long timeout) {
			this.cal = cal;
			this.timeout = timeout;
		}

		private Object readResolve() throws ObjectStreamException {
			// Rebuilds through the public constructor, so a deserialised instance has the same
			// shape as a freshly built one.
			return new CachedCoverArtLocation(this.cal, this.timeout);
		}
	}

	@Override
	public URI getIdentifier() {
		return this.cal.getIdentifier();
	}

	@Override
	public InputStream getInput() throws IOException {
		final URL url = this.cal.asUrl();
		final File cacheFile = getCacheFile(urlToUri(url));
		try {
			// The final true lets the limiter interrupt the worker thread when the timeout fires,
			// and that thread may then be waiting on a copy inside downloadEagerly.
			return new SimpleTimeLimiter(executor).callWithTimeout(new Callable<InputStream>() {
				@Override
				public InputStream call() throws Exception {
					if (cacheFile.exists()) {
						return FileUtils.openInputStream(cacheFile);
					} else if (downloadEagerly(url)) {
						return FileUtils.openInputStream(cacheFile);
					}
					// Reached when no cache file exists after the download attempt.
					return null;
				}
			}, this.timeout, TimeUnit.MILLISECONDS, true);
		} catch (final UncheckedTimeoutException e) {
			final String msg = "Timed out when trying to see if " + url + " exists, will return false";
			LOG.warn(msg, e);
			// The unchecked timeout is turned into an IOException with a TimeoutException as its
			// cause, so callers see the checked type.
			throw new IOException(msg, new TimeoutException(e.getMessage()));
		} catch (Exception e) {
			// IOExceptions pass through unchanged; any other exception is rethrown by
			// Throwables.propagate, wrapped in a RuntimeException if it is checked.
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw Throwables.propagate(e);
			}
		}
	}

	private boolean downloadEagerly(final URL url) throws IOException {
		// Three tries in all: the count goes 3, 2, 1, and an IOException on the last try is
		// rethrown.
		return downloadEagerly(url, 3);
	}

	public boolean exists() {
		final URL url = this.cal.asUrl();
		final File cacheFile = getCacheFile(urlToUri(url));
		if (cacheFile.exists()) {
			return true;
		}
		// A local file or a localhost URL is not copied into the cache; the wrapped location
		// answers directly.
		if (url.getProtocol().equals("file") || url.getHost().equals("localhost")) {
			return this.cal.exists();
		} else {
			try {
				if (downloadEagerly(url)) {
					return cacheFile.exists();
				}
			} catch (IOException e) {
				// A failed download counts as absence instead of an error.
				LOG.info("Failed to download " + url + " to check for existence, therefore assuming non-existent");
				return false;
			}
		}
		// Reached when downloadEagerly returned false without throwing.
		return this.cal.exists();
	}

	private boolean downloadEagerly(final URL url, int tries) throws IOException {
		InputStream input = null;
		FileOutputStream output = null;
		File cacheFile;
		try {
			cacheFile = getCacheFile(url.toURI());
		} catch (URISyntaxException e1) {
			throw Throwables.propagate(e1);
		}
		try {
			input = this.cal.getInput();
			// Commons IO creates missing parent directories here, which the nested names built by
			// createFilename rely on.
			output = FileUtils.openOutputStream(cacheFile);
			class CopyCallable implements Callable<Boolean> {
				private final InputStream is;
				private final OutputStream os;

				CopyCallable(InputStream input, OutputStream output) {
					this.is = input;
					this.os = output;
				}

				@Override
				public Boolean call() throws Exception {
					IOUtils.copy(is, os);
					return true;
				}
			}
			// The copy runs on its own pool so that get can give up after the timeout instead of
			// blocking on a slow stream.
			Future<Boolean> copiedFuture = copyExecutor.submit(new CopyCallable(input, output));
			Boolean copied = copiedFuture.get(this.timeout, TimeUnit.MILLISECONDS);
			if (!copied) {
				LOG.warn("Task to copy " + url + " to " + cacheFile.getAbsolutePath() + " completed but wasn't copied");
			}
			// Cache files last only until the JVM exits.
			FileUtils.forceDeleteOnExit(cacheFile);
		} catch (final IOException e) {
			if (tries <= 1) {
				LOG.error("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
				throw e;
			} else {
				LOG.info("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath() + " will retry...", e);
				// The retry's own result is not used here; the outcome is read back through the
				// cacheFile.exists() check at the end.
				downloadEagerly(url, --tries);
			}
		} catch (InterruptedException e) {
			// Interruption is logged, the flag is restored and the partial cache file is removed,
			// so the result reports no cache file.
			LOG.warn("Interrupted while trying to download from " + url, e);
			Thread.currentThread().interrupt();
			IOUtils.closeQuietly(output);
			FileUtils.deleteQuietly(cacheFile);
		} catch (ExecutionException e) {
			// An IOException cause is rethrown unwrapped, and since it is thrown from this catch
			// it is not retried; other causes are only logged, and the method then reports whether
			// a file exists.
			LOG.warn("Couldn't initiate download from " + url, e);
			Throwable nestedCause = e.getCause();
			if (nestedCause instanceof IOException) {
				throw (IOException)nestedCause;
			}
		} catch (TimeoutException e) {
			LOG.error("Timeout, so failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
			// The partial file is removed before the timeout is reported as an IOException, which
			// is not retried.
			IOUtils.closeQuietly(output);
			FileUtils.deleteQuietly(cacheFile);
			throw new IOException("Timeout, so failed to download " + url, e);
		} finally {
			if (input != null) {
				IOUtils.closeQuietly(input);
			}
			if (output != null) {
				IOUtils.closeQuietly(output);
			}
		}
		// The result is whether the cache file exists now, after any retry or cleanup.
		return cacheFile.exists();
	}

	protected InputStream openInputStream(URLConnection openConnection) throws IOException {
		return openConnection.getInputStream();
	}

	/**
	 * The same URI always maps to the same file, so callers can test for a cached copy without
	 * downloading.
	 */
	public static File getCacheFile(URI url) {
		File cacheFile = new File(CACHE_DIR, createFilename(url));
		return cacheFile;
	}

	/**
	 * Generates a file name from the URL-encoded form of the given location, split into path segments
	 * of at most 255 characters. The same name is returned for the same location identifier.
	 * @param url The location to generate a filename from.
	 * @return The generated filename.
	 */
	private static String createFilename(URI url) {
		try {
			// URLEncoder turns "/" into "%2F", so separators come only from the split; a name
			// encoded to 600 characters becomes segments of 255, 255 and 90, that is, two nested
			// directories and a file, which keeps each segment within the common 255-character
			// limit for file names.
			return Joiner.on(File.separator).join(Splitter.fixedLength(255).split(URLEncoder.encode(url.toASCIIString(), "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this is not expected to happen.
			throw new IllegalStateException("UTF-8 not supported", e);
		}
	}

	private static URI urlToUri(URL url) {
		try {
			return url.toURI();
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Failed to create URI from " + url.toExternalForm(), e);
		}
	}

	@Override
	public long getSizeInBytes() throws IOException {
		// Uses the cached file's length when there is one, so no download is needed; otherwise the
		// wrapped location reports its size.
		File cacheFile = getCacheFile(urlToUri(this.cal.asUrl()));
		if (cacheFile.exists()) {
			return cacheFile.length();
		} else {
			return this.cal.getSizeInBytes();
		}
	}
}
