package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A {@link CoverArtLocation} that stores a copy of the image referenced by a URL locally in a temporary directory. This
 * class will lazily cache images - that is, it will only do this if specifically asked to.
 * 
 */
public class CacheRemoteUrlCoverArtLocation extends UrlCoverArtLocation {

	/**
	 * Shared by every instance: at most five streams are opened at once, and the daemon threads do
	 * not keep the JVM alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5, ThreadFactories.daemonWithNameFormat(CacheRemoteUrlCoverArtLocation.class.getSimpleName() + "-%s"));
	private static final Logger LOG = Logger.getLogger(CacheRemoteUrlCoverArtLocation.class);
	/**
	 * 30 seconds. Bounds only the wait for the input stream to open, not the copy to disk.
	 */
	private static final long DEFAULT_TIMEOUT_MILLIS = 30 * 1000L;
	private final long timeout;

	/**
	 * Create a new CacheRemoteUrlResource new using a sensible default time out for downloading
	 * @param imageUrl the URL of the resource
	 * @param httpConfig configuration for accessing remote resources
	 */
	public CacheRemoteUrlCoverArtLocation(final URL imageUrl, final HttpClientConfiguration httpConfig) {
		this(imageUrl, httpConfig, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Create a new CacheRemoteUrlResource specifying the time out be used for downloading
	 * @param imageUrl the URL of the resource
	 * @param timeout the time out (milli-seconds)
	 * @param httpConfig HTTP configuration used when downloading resources
	 */
	public CacheRemoteUrlCoverArtLocation(final URL imageUrl, final HttpClientConfiguration httpConfig, final long timeout) {
		super(imageUrl, httpConfig);
		this.timeout = timeout;
	}

	/**
	 * Only the URL and HTTP configuration are written, so a deserialised instance gets the default
	 * 30-second timeout.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new CacheRemoteUrlCoverArtLocationSerialisationProxy(url, httpConfig);
	}
	
	protected static class CacheRemoteUrlCoverArtLocationSerialisationProxy extends UrlCoverArtLocationSerialisationProxy {
		public CacheRemoteUrlCoverArtLocationSerialisationProxy(URL url, HttpClientConfiguration httpConfig) {
			super(url, httpConfig);
		}

		private Object readResolve() throws ObjectStreamException {
			return new CacheRemoteUrlCoverArtLocation(url, httpConfig);
		}
	}
	
	@Override
	public InputStream getInput(URL url, HttpClientConfiguration httpConfig) throws IOException {
		// A cached copy is used before any other source, including file and localhost URLs.
		final File cacheFile = getCacheFile(url);
		if (cacheFile.exists()) {
			return FileUtils.openInputStream(cacheFile);
		}
		
		// Local resources are read directly and never copied into the cache.
		if (url.getProtocol().equals("file")) {
			return super.getInput(url, httpConfig);
		}
		
		if (url.getHost().equals("localhost")) {
			return super.getInput(url, httpConfig);
		}
		
		// Requested file is not cached, so download it
		if (downloadEagerly(url, httpConfig)) {
			// Download succesful - can return a stream from the cache file
			return FileUtils.openInputStream(getCacheFile(url));
		}
		
		// If we get here, some unexpected error occurred. Revert to normall behaviour as a backup
		return super.getInput(url, httpConfig);
	}

	/**
	 * Three attempts in total: the first plus up to two retries.
	 */
	private boolean downloadEagerly(final URL url, final HttpClientConfiguration httpConfig) throws IOException {
		return downloadEagerly(url, 3, httpConfig);
	}
	
	@Override
	public boolean exists() {
		final File cacheFile = getCacheFile(url);
		if (cacheFile.exists()) {
			return true;
		}
		// For a remote URL, checking existence downloads it, so a later getInput is served from
		// the cache.
		if (!url.getProtocol().equals("file") && !url.getHost().equals("localhost")) {
			try {
				if (downloadEagerly(url, httpConfig)) {
					return cacheFile.exists();
				}
			} catch (IOException e) {
				LOG.info("Failed to download " + url + " to check for existence, therefore assuming non-existent");
				return false;
			}
		}
		// Reached for local URLs, or when the download returned false without throwing.
		return super.exists();
	}
	
	/**
	 * Only an IOException raised on this thread, while opening the connection or copying, is
	 * retried. Worker failures and timeouts propagate at once. An interrupt is logged, and the
	 * result then depends only on whether the file exists.
	 */
	private boolean downloadEagerly(final URL url, final int tries, final HttpClientConfiguration httpConfig) throws IOException {
		InputStream input = null;
		FileOutputStream output = null;
		final File cacheFile = getCacheFile(url);
		File partFile = null;
		try {
			final URLConnection openConnection = openConnection(url);
			httpConfig.configure(openConnection);
			// The copy below runs on the calling thread with no time limit.
			input = openWithin(executor, new Callable<InputStream>() {
				@Override
				public InputStream call() throws Exception {
					return openInputStream(openConnection);
				}
			}, this.timeout);
			// The copy goes to a part file that is moved into place once whole, so no reader sees a
			// partly written cache file.
			FileUtils.forceMkdirParent(cacheFile);
			partFile = File.createTempFile("download", null, cacheFile.getParentFile());
			output = FileUtils.openOutputStream(partFile);
			IOUtils.copy(input, output);
			output.close();
			Files.move(partFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// remove the cached copy when the JVM exits
			FileUtils.forceDeleteOnExit(cacheFile);
		}
		catch (final IOException e) {
			IOUtils.closeQuietly(output);
			FileUtils.deleteQuietly(partFile);
			if (tries <= 1) {
				LOG.error("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
				throw e;
			}
			LOG.info("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath() + " will retry...", e);
			// The retry's return value is not used. The final exists check reports the outcome.
			downloadEagerly(url, tries - 1, httpConfig);
		} catch (InterruptedException e) {
			LOG.warn("Interrupted while trying to download from " + url, e);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			LOG.warn("Couldn't initiate download from " + url, e);
			final Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
		} catch (TimeoutException e) {
			LOG.error("Timoout, so failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
			throw new IOException("Timoout, so failed to download " + url, e);
		} finally {
			if (input != null) {
				IOUtils.closeQuietly(input);
			}
			if (output != null) {
				IOUtils.closeQuietly(output);
			}
		}
		// True whenever the file is on disk, whichever attempt wrote it.
		return cacheFile.exists();
	}

	/**
	 * Open a stream on the given connection to retrieve the contents of this resource
	 * @param urlConnection the URL connection to use (to allow timeouts to be set)
	 * @return the stream of the resource's contents
	 * @throws IOException if the stream cannot be opened
	 */
	protected InputStream openInputStream(final URLConnection urlConnection) throws IOException {
		return urlConnection.getInputStream();
	}
	
	private File getCacheFile(final URL url) {
		// All instances share one directory, so equal URLs map to the same cache file.
		final File tmpDir = new File(PlatformUtils.WORKING_TMP_DIRECTORY, "bliss-download-cache");
		final File cacheFile = new File(tmpDir, createFilename(url));
		return cacheFile;
	}

	/**
	 * The encoded URL is cut into 255-character chunks joined by the separator, so each path
	 * element stays within common file-name limits.
	 */
	private String createFilename(final URL url) {
		try {
			return Joiner.on(File.separator).join(Splitter.fixedLength(255).split(URLEncoder.encode(urlToUri(url).toASCIIString(), "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// Should never happen
			throw new IllegalStateException("UTF-8 not supported", e);
		}
	}

	private URI urlToUri(final URL url) {
		try {
			// A URL that is not a valid URI, such as one with an unescaped space, makes every
			// cache lookup throw IllegalStateException.
			return url.toURI();
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Failed to create URI from " + url.toExternalForm(), e);
		}
	}
}
