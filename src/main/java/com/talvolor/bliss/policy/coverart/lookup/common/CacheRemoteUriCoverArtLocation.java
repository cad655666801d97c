/*
 * Serves cover art from a remote URI through a local disk cache. getInput, exists and
 * getSizeInBytes each look for the cache file first. For a URI that is neither file-scheme nor on
 * localhost, they download it eagerly before falling back to the superclass. A download gets its
 * connection from the overridable openConnection hook and its stream from openInputStream, runs
 * both the open and the copy on the shared executor with the same timeout value, and retries
 * IOExceptions. Cache file names depend only on the URI, so every instance for one URI shares one
 * file under CACHE_DIR, marked for deletion on JVM exit.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Eagerly pulls down the contents of the stream and caches on disk, deleting the contents on exit.
 */
public class CacheRemoteUriCoverArtLocation extends UriCoverArtLocation {

    private static final Logger LOG = Logger.getLogger(CacheRemoteUriCoverArtLocation.class);

    /**
     * Milliseconds, so 30 s; the same value is passed to openWithin and to the wait on the copy
     * task.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 30000;

    /**
     * Every cache file lives below this directory; long names add nested subdirectories beneath
     * it, see createFilename.
     */
    public static final File CACHE_DIR = new File(PlatformUtils.WORKING_TMP_DIRECTORY, "bliss-download-cache");

    private final long timeout;

    public CacheRemoteUriCoverArtLocation(final URI imageUrl, final HttpClientConfiguration httpConfig) {
        this(imageUrl, httpConfig, DEFAULT_TIMEOUT_MILLIS);
    }

    public CacheRemoteUriCoverArtLocation(final URI imageUrl, final HttpClientConfiguration httpConfig, final long timeout) {
        super(imageUrl, httpConfig);
        this.timeout = timeout;
    }

    /**
     * The proxy holds only the URI and HTTP configuration, so a custom timeout is not kept:
     * readResolve rebuilds through the two-argument constructor and gets DEFAULT_TIMEOUT_MILLIS.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new CacheRemoteUrlCoverArtLocationSerialisationProxy(url, httpConfig);
    }

    protected static class CacheRemoteUrlCoverArtLocationSerialisationProxy extends UriCoverArtLocation.UrlCoverArtLocationSerialisationProxy {

        public CacheRemoteUrlCoverArtLocationSerialisationProxy(final URI url, final HttpClientConfiguration httpConfig) {
            super(url, httpConfig);
        }

        private Object readResolve() throws ObjectStreamException {
            return new CacheRemoteUriCoverArtLocation(url, httpConfig);
        }
    }

    @Override
    public InputStream getInput(final URL url, final HttpClientConfiguration httpConfig) throws IOException {
        URI uri;
        try {
            // The cache file name is derived from the URI, so a URL that cannot convert is
            // rethrown unchecked via Throwables.propagate.
            uri = url.toURI();
        } catch (final URISyntaxException e) {
            throw Throwables.propagate(e);
        }

        final File cacheFile = getCacheFile(uri);
        if (cacheFile.exists()) {
            return FileUtils.openInputStream(cacheFile);
        } else if (!url.getProtocol().equals("file") && !url.getHost().equals("localhost")) {
            // Only remote URLs are downloaded. File URLs and localhost go straight to the
            // superclass, and so does a download that returns false without throwing.
            if (downloadEagerly(url, httpConfig)) {
                // Resolves to the same file as cacheFile above, since the name depends only on the
                // URI.
                return FileUtils.openInputStream(getCacheFile(uri));
            }
        } else {
            LOG.debug("Unexpected URL, will use super class to return stream: " + url);
        }
        return super.getInput(url, httpConfig);
    }

    private boolean downloadEagerly(final URL url, final HttpClientConfiguration httpConfig) throws IOException {
        // Three attempts in total: the counting overload retries an IOException from its try body
        // with tries 3, then 2, then 1, and rethrows at 1.
        return downloadEagerly(url, 3, httpConfig);
    }

    @Override
    public boolean exists() {
        // Here url is the URI field, not a URL parameter as in getInput.
        final File cacheFile = getCacheFile(url);
        if (cacheFile.exists()) {
            return true;
        } else {
            if (!url.getScheme().equals("file") && !url.getHost().equals("localhost")) {
                // only download if we have to
                try {
                    if (downloadEagerly(url.toURL(), httpConfig)) {
                        return cacheFile.exists();
                    }
                } catch (final IOException e) {
                    // Unlike getInput and getSizeInBytes, which let the IOException through, a
                    // failed download here is reported as absence.
                    LOG.info("Failed to download " + url + " to check for existence, therefore assuming non-existent");
                    return false;
                }
            }
            // Reached for file or localhost URIs, or when the download returns false without
            // throwing, for example after an interrupt or a non-IO task failure.
            return super.exists();
        }
    }

    /**
     * Returns whether the cache file exists afterwards, not whether this call wrote it. The
     * boolean from a recursive retry is not used; this final exists() check decides instead.
     */
    private boolean downloadEagerly(final URL url, final int tries, final HttpClientConfiguration httpConfig) throws IOException {
        InputStream input = null;
        FileOutputStream output = null;
        File partFile = null;
        File cacheFile;
        try {
            cacheFile = getCacheFile(url.toURI());
        } catch (final URISyntaxException e1) {
            throw Throwables.propagate(e1);
        }
        try {

            final URLConnection openConnection = openConnection(url);
            // HTTP settings are applied before openInputStream runs, and getInputStream is what
            // connects and sends the request.
            httpConfig.configure(openConnection);

            // try and do in background
            input = openWithin(executor, new Callable<InputStream>() {
                public InputStream call() throws Exception {
                    return openInputStream(openConnection);
                }
            }, timeout);
            // The chunked file name from createFilename can need missing parent directories. The
            // copy goes to a part file that is moved into place once whole, so no reader sees a
            // partly written cache file.
            FileUtils.forceMkdirParent(cacheFile);
            // The part file is created in the cache file's own directory, so the move below only
            // renames it within that directory. A null suffix gives the default ".tmp".
            partFile = File.createTempFile("download", null, cacheFile.getParentFile());
            output = FileUtils.openOutputStream(partFile);

            class CopyCallable implements Callable<Boolean> {

                private final InputStream is;
                private final OutputStream os;

                CopyCallable(InputStream input, OutputStream output) {
                    this.is = input;
                    this.os = output;
                }

                public Boolean call() throws Exception {
                    IOUtils.copy(is, os);
                    return true;
                }
            }

            // The copy runs on the executor so the wait can give up after timeout milliseconds. A
            // TimeoutException becomes an IOException thrown from its catch block, so it is not
            // retried.
            Future<Boolean> copiedFuture = executor.submit(new CopyCallable(input, output));
            Boolean copied = copiedFuture.get(timeout, TimeUnit.MILLISECONDS);

            if (!copied) {
                LOG.warn("Task to copy " + url + " to " + cacheFile.getAbsolutePath() + " completed but wasn't copied");
            } else {
                // Closing before the move flushes every byte to the part file before it becomes
                // visible under the cache name.
                output.close();
                Files.move(partFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // to be deleted on shutdown
            FileUtils.forceDeleteOnExit(cacheFile);
        } catch (final IOException e) {
            // Only IOExceptions from the try body land here. Those rethrown by the
            // ExecutionException or TimeoutException handlers propagate directly with no retry.
            if (tries <= 1) {
                LOG.error("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
                throw e;
            }
            LOG.info("Failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath() + " will retry...", e);
            downloadEagerly(url, tries - 1, httpConfig);
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while trying to download from " + url, e);
            // Restores the interrupt flag; the method then returns whatever cacheFile.exists()
            // reports.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.warn("Couldn't initiate download from " + url, e);
            Throwable nestedCause = e.getCause();
            // Failures of the copy task arrive wrapped. An IOException cause is unwrapped and
            // thrown. Any other cause is only logged, leaving the result to cacheFile.exists().
            if (nestedCause instanceof IOException) {
                throw (IOException)nestedCause;
            }
        } catch (TimeoutException e) {
            LOG.error("Timeout, so failed to cache contents of " + url.toExternalForm() + " to " + cacheFile.getAbsolutePath(), e);
            throw new IOException("Timeout, so failed to download " + url, e);
        } finally {
            if (input != null) {
                IOUtils.closeQuietly(input);
            }
            if (output != null) {
                IOUtils.closeQuietly(output);
            }
            // Runs on every path. After a successful move the part file is gone, so this only
            // removes leftovers of failed attempts; partFile is still null if creation never
            // happened.
            FileUtils.deleteQuietly(partFile);
        }
        return cacheFile.exists();
    }

    /**
     * Hook for subclasses, called inside the timed task.
     */
    protected InputStream openInputStream(URLConnection openConnection) throws IOException {
        return openConnection.getInputStream();
    }

    /**
     * The file is put in {@link #CACHE_DIR}, named after the URL-encoded uri,
     * so that it is stable across paths operating on different parts of the same uri
     */
    public static File getCacheFile(final URI url) {
        final File cacheFile = new File(CACHE_DIR, createFilename(url));
        return cacheFile;
    }

    private static String createFilename(final URI url) {
        String urlEncoded = null;
        try {
            urlEncoded = URLEncoder.encode(url.toASCIIString(), "UTF-8");

            // ensure we're not referencing too long file names
            return Joiner.on(File.separator).join(Splitter.fixedLength(255).split(urlEncoded));
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }

    private static URI urlToUri(final URL url) {
        try {
            return url.toURI();
        } catch (final URISyntaxException e) {
            throw new IllegalStateException("Failed to create URI from " + url.toExternalForm(), e);
        }
    }

    @Override
    public long getSizeInBytes() throws IOException {
        // Same lookup order as exists(), but a download IOException propagates to the caller.
        final File cacheFile = getCacheFile(url);
        if (cacheFile.exists()) {
            return cacheFile.length();
        } else if (!url.getScheme().equals("file") && !url.getHost().equals("localhost")) {
            if (downloadEagerly(url.toURL(), httpConfig)) {
                return cacheFile.length();
            }
        }
        return super.getSizeInBytes();
    }
}
