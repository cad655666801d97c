/*
 * Decorates a downloading location with a disk cache under CACHE_DIR, keyed by a file name derived
 * from the URL-encoded URI. Reads, size queries and existence checks look at the cache file first
 * and fall back to the wrapped location. A download copies the wrapped stream into the cache file
 * on copyExecutor and waits at most the timeout. Failures to open either stream are retried, up to
 * three attempts in all, and the file is marked for deletion when the JVM exits. getInput runs its
 * check-then-download inside a time limiter on the shared executor, so a stalled source surfaces
 * as an IOException. Serialisation keeps only the wrapped location and the timeout.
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
 * Wrapper used to decorate an instance of {@link DownloadingCoverArtLocation} by caching the input stream to disk and checking the
 * record of what's on disk if possible. Only if not available on disk will the instance invoke the methods of the wrapped instance.
 */
public class CachedCoverArtLocation extends DefaultCoverArtLocation implements Serializable {

	// FIXME identify files that haven't been accessed for a while and remove them from cache

	private static final Logger LOG = Logger.getLogger(CachedCoverArtLocation.class);

	/**
	 * Thirty seconds. This bounds both the whole getInput call and each wait for a copy.
	 */
	private static final long DEFAULT_TIMEOUT_MILLIS = 30000;

	/**
	 * Shared by all instances: five daemon threads run the time-limited reads, so they never keep
	 * the JVM alive.
	 */
	static final ExecutorService executor = Executors.newFixedThreadPool(5,
			ThreadFactories.daemonWithNameFormat(DownloadingCoverArtLocation.class.getSimpleName() + "-%s"));

	/**
	 * Separate daemon pool for the copy tasks, so they never queue behind the reads waiting on them.
	 */
	private static final ExecutorService copyExecutor = Executors.newCachedThreadPool(
			ThreadFactories.daemonWithNameFormat(DownloadingCoverArtLocation.class.getSimpleName() + "-copy-%s"));

	public static final File CACHE_DIR = new File(PlatformUtils.WORKING_TMP_DIRECTORY, "bliss-download-cache");

	/**
	 * In milliseconds. The same value limits getInput and every copy wait.
	 */
	private final long timeout;

	/**
	 * Supplies the URL, the identifier, the uncached stream and the fallback answers.
	 */
	private final DownloadingCoverArtLocation cal;

	public CachedCoverArtLocation(DownloadingCoverArtLocation cal) {
		this(cal, DEFAULT_TIMEOUT_MILLIS);
	}

	public CachedCoverArtLocation(DownloadingCoverArtLocation cal, long timeout) {
		this.cal = cal;
		this.timeout = timeout;
	}

	/**
	 * Only the wrapped location and timeout are serialised; the static caches and pools are not.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new CachedCoverArtLocationSerialisationProxy(cal, timeout);
	}

	protected static class CachedCoverArtLocationSerialisationProxy implements Serializable {
		private final long timeout;
		private final DownloadingCoverArtLocation cal;

		public CachedCoverArtLocationSerialisationProxy(DownloadingCoverArtLocation cal, long timeout) {
			this.cal = cal;
			this.timeout = timeout;
		}

		private Object readResolve() throws ObjectStreamException {
			return new CachedCoverArtLocation(cal, timeout);
		}
	}

	/** {@inheritDoc} */
	@Override
	public URI getIdentifier() {
		// The identifier is delegated, so cached and uncached locations share the same identity.
		return cal.getIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public InputStream getInput() throws IOException {
		final URL url = cal.asUrl();
		// Resolved before the timed call, so a URL that cannot become a URI fails immediately with
		// IllegalStateException.
		final File cacheFile = getCacheFile(urlToUri(url));
		try {
			// If the time limit passes, this throws UncheckedTimeoutException, which is handled
			// below.
			return new SimpleTimeLimiter(executor).callWithTimeout(new Callable<InputStream>() {

				@Override
				public InputStream call() throws Exception {
					if (cacheFile.exists()) {
						return FileUtils.openInputStream(cacheFile);
					}

					if (downloadEagerly(url)) {
						return FileUtils.openInputStream(cacheFile);
					}
					// Null means the download ended without leaving a cache file.
					return null;
				}
			}, timeout, TimeUnit.MILLISECONDS, true);
		} catch (UncheckedTimeoutException e) { // thrown if future.get call throws a TimeoutException
			String msg = "Timed out when trying to see if " + url + " exists, will return false";
			LOG.warn(msg, e);
			// A timeout reaches callers as a checked IOException whose cause is a
			// TimeoutException.
			throw new IOException(msg, new TimeoutException(e.getMessage()));
		} catch (Exception e) {
			// IOExceptions from the cache check or the download pass through unchanged; anything
			// else is rethrown unchecked.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw Throwables.propagate(e);
		}
	}

	private boolean downloadEagerly(final URL url) throws IOException {
		// Three attempts in total.
		return downloadEagerly(url, 3);
	}

	public boolean exists() {
		final URL url = cal.asUrl();

		final File cacheFile = getCacheFile(urlToUri(url));

		if (cacheFile.exists()) {
			return true;
		}

		// Local sources are answered by the wrapped location directly and never copied into the
		// cache.
		if (url.getProtocol().equals("file") || url.getHost().equals("localhost")) {
			return cal.exists(); // don't bother trying to cache the contents of a file
		}

		try {
			if (downloadEagerly(url)) {
				// The answer is whether the download left a file on disk.
				return cacheFile.exists();
			}
		} catch (IOException e) {
			LOG.info("Failed to download " + url + " to check for existence, therefore assuming non-existent");
			return false;
		}
		// Reached only when the download returned false, so the wrapped location has the final
		// say.
		return cal.exists();
	}

	/**
	 * tries counts the attempts that remain. With 3, a failure to open a stream is retried twice,
	 * and the third failure is rethrown.
	 */
	private boolean downloadEagerly(final URL url, int tries) throws IOException {
		InputStream input = null;
		FileOutputStream output = null;
		URI uri;
		final File cacheFile;
		try {
			// Uses the same URI conversion as the other callers, so every path resolves the same
			// cache file.
			uri = url.toURI();
			cacheFile = getCacheFile(uri);
		} catch (URISyntaxException e1) {
			throw Throwables.propagate(e1);
		}

		try {
			input = cal.getInput();
			// Commons IO creates missing parent directories here, which the nested names from
			// createFilename need.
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

			// The copy runs on its own pool and is waited on with the timeout, which bounds how
			// long a slow source can block.
			Future<Boolean> copiedFuture = copyExecutor.submit(new CopyCallable(input, output));
			// call only ever returns true; a failed copy arrives instead as an ExecutionException.
			Boolean copied = copiedFuture.get(timeout, TimeUnit.MILLISECONDS);
			if (!copied) {
				LOG.warn("Task to copy " + url + " to " + cacheFile.getAbsolutePath() + " completed but wasn't copied");
			}

			// The cached copy lasts until the JVM exits.
			FileUtils.forceDeleteOnExit(cacheFile);
		} catch (IOException e) {
			if (tries > 1) {
				LOG.info("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath() + " will retry...", e);
				// The retry's outcome is read back through the existence check at the end.
				downloadEagerly(url, tries - 1);
			} else {
				LOG.error("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
				throw e;
			}
		} catch (InterruptedException e) {
			// Interruption is logged, the flag is restored and the partial cache file is removed,
			// so the result reports no cache file.
			LOG.warn("Interrupted while trying to download from " + url, e);
			Thread.currentThread().interrupt();
			IOUtils.closeQuietly(output);
			FileUtils.deleteQuietly(cacheFile);
		} catch (ExecutionException e) {
			// A failed copy is not retried. Its partial file is removed, an IOException cause is
			// rethrown, and any other cause yields false.
			LOG.warn("Couldn't initiate download from " + url, e);
			IOUtils.closeQuietly(output);
			FileUtils.deleteQuietly(cacheFile);
			Throwable nestedCause = e.getCause();
			if (nestedCause instanceof IOException) {
				throw (IOException) nestedCause;
			}
		} catch (TimeoutException e) {
			// A timeout is not retried; the partial file is removed and the failure is rethrown as
			// an IOException.
			LOG.error("Timeout, so failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
			IOUtils.closeQuietly(output);
			FileUtils.deleteQuietly(cacheFile);
			throw new IOException("Timeout, so failed to download " + url, e);
		} finally {
			// Runs after the earlier closes as well, which is harmless because closeQuietly
			// ignores errors.
			if (input != null) {
				IOUtils.closeQuietly(input);
			}
			if (output != null) {
				IOUtils.closeQuietly(output);
			}
		}
		// The boolean result is simply whether the cache file now exists.
		return cacheFile.exists();

	}

	protected InputStream openInputStream(URLConnection openConnection) throws IOException {
		return openConnection.getInputStream();
	}

	public static File getCacheFile(URI url) {
		File cacheFile = new File(CACHE_DIR, createFilename(url));
		return cacheFile;
	}

	// split the encoded URI into path segments of at most 255 characters
	private static String createFilename(URI url) {
		try {
			// For example, a 600-character encoded URI becomes segments of 255, 255 and 90
			// characters, so the file sits two directories deep.
			return Joiner.on(File.separator).join(
					Splitter.fixedLength(255).split(URLEncoder.encode(url.toASCIIString(), "UTF-8")));
		} catch (UnsupportedEncodingException e) {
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

	/** {@inheritDoc} */
	@Override
	public long getSizeInBytes() throws IOException {
		// A cached file gives its length on disk. Otherwise the wrapped location is asked, and
		// nothing is downloaded.
		File cacheFile = getCacheFile(urlToUri(cal.asUrl()));
		if (cacheFile.exists()) {
			return cacheFile.length();
		}
		return cal.getSizeInBytes();
	}
}
