/*
 * Tests downloading cover-art locations in two ways. One test uses a local HTTP server that
 * answers 404. The others use caching subclasses whose openInputStream is replaced by a scripted
 * sequence of streams and IOExceptions. Those caching tests check that a very long file name can
 * still be cached, that a dropped download caches nothing partial, and that a second reader of an
 * address still being downloaded gets the whole image. Each caching test builds a fresh random
 * address, so no two tests share one.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.platform.util.HttpClientConfigurationWithHeaders;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

public class DownloadingCoverArtLocationTest {

	@Test(expected = RuntimeException.class)
	public void sizeOfAMissingImageIsNotTheErrorPageLength() throws Exception {
		// Port 0 lets the system pick a free port; the request address reads it back through
		// getAddress.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestMethod().equals("HEAD")) {
					// HEAD gets a 404 with no body (-1), while GET gets a 404 with a 500-byte
					// body. A size taken from the GET length would be 500; the test instead
					// expects getSizeInBytes to throw RuntimeException.
					exchange.sendResponseHeaders(404, -1);
				} else {
					final byte[] errorPage = new byte[500];
					exchange.sendResponseHeaders(404, errorPage.length);
					exchange.getResponseBody().write(errorPage);
				}
				exchange.close();
			}
		});
		server.start();
		try {
			new UriCoverArtLocation(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/cover.jpg"),
					new HttpClientConfigurationWithHeaders()).getSizeInBytes();
		} finally {
			// Stopped in finally, because the expected exception leaves the try block.
			server.stop(0);
		}
	}

	private static final byte[] IMAGE = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!?".getBytes();

	/**
	 * Opens the given streams in turn; an IOException among them is thrown by that open.
	 */
	private static InputStream open(final AtomicInteger calls, final Object... opens) throws IOException {
		// Each call takes the next entry, and the last entry repeats once the script runs out.
		// With three entries, calls 0, 1 and 2 get entries 0, 1 and 2, and call 5 gets entry 2.
		final Object open = opens[Math.min(calls.getAndIncrement(), opens.length - 1)];
		if (open instanceof IOException) {
			throw (IOException) open;
		}
		return (InputStream) open;
	}

	private static CacheRemoteUrlCoverArtLocation cachedAt(final String address, final Object... opens) throws IOException {
		// Each location gets its own counter, so every location built here starts at the first
		// scripted open.
		final AtomicInteger calls = new AtomicInteger();
		return new CacheRemoteUrlCoverArtLocation(new URL(address), new HttpClientConfigurationWithHeaders()) {
			@Override
			protected InputStream openInputStream(final URLConnection urlConnection) throws IOException {
				return open(calls, opens);
			}
		};
	}

	private static CacheRemoteUriCoverArtLocation cachedAtUri(final String address, final Object... opens) {
		final AtomicInteger calls = new AtomicInteger();
		return new CacheRemoteUriCoverArtLocation(URI.create(address), new HttpClientConfigurationWithHeaders()) {
			@Override
			protected InputStream openInputStream(final URLConnection urlConnection) throws IOException {
				return open(calls, opens);
			}
		};
	}

	/**
	 * Lets one scenario run against both the URL-based and the URI-based caching class through
	 * method references.
	 */
	private interface CachedLocations {
		DownloadingCoverArtLocation at(String address, Object... opens) throws IOException;
	}

	private static String freshAddress(final String name) {
		// A random UUID path segment makes every call's address distinct.
		return "http://covers.example/" + UUID.randomUUID() + "/" + name;
	}

	private static InputStream part(final int from, final int to) {
		// Serves bytes from `from` up to, but not including, `to`. IMAGE is 64 bytes, so part(0,
		// 32) is its first half.
		return new ByteArrayInputStream(IMAGE, from, to - from);
	}

	@Test
	public void aCoverWithAnAddressLongerThanAFileNameIsCached() throws Exception {
		// A 300-character name plus ".png" is longer than the 255-character file-name limit of
		// common filesystems.
		final CacheRemoteUrlCoverArtLocation location = cachedAt(freshAddress(StringUtils.repeat("a", 300) + ".png"), part(0, IMAGE.length));
		assertArrayEquals(IMAGE, IOUtils.toByteArray(location.getInput()));
	}

	@Test
	public void aDownloadThatDropsLeavesNoPartOfTheCoverCached() throws Exception {
		// Gives the first 32 bytes, then fails on the next read, as a connection reset midway
		// would.
		final InputStream drops = new SequenceInputStream(part(0, 32), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		// The script is: the dropping stream, then a refused open, then the whole image. The first
		// getInput must fail. The second must return all 64 bytes, not 32 cached bytes.
		final CacheRemoteUrlCoverArtLocation location = cachedAt(freshAddress("cover.png"), drops, new IOException("connection refused"), part(0, IMAGE.length));
		try {
			location.getInput();
			fail("the refused retry is reported");
		} catch (final IOException expected) {
		}
		assertArrayEquals(IMAGE, IOUtils.toByteArray(location.getInput()));
	}

	@Test
	public void aCoverStillDownloadingIsNotReadFromTheCache() throws Exception {
		assertCoverStillDownloadingIsNotRead(DownloadingCoverArtLocationTest::cachedAt);
		assertCoverStillDownloadingIsNotRead(DownloadingCoverArtLocationTest::cachedAtUri);
	}

	private static void assertCoverStillDownloadingIsNotRead(final CachedLocations locations) throws Exception {
		final CountDownLatch halfWritten = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The first 32 bytes pass at once. The first bulk read of the second half signals
		// halfWritten, then blocks until release.
		final InputStream slow = new SequenceInputStream(part(0, 32), new FilterInputStream(part(32, IMAGE.length)) {
			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				halfWritten.countDown();
				try {
					release.await();
				} catch (final InterruptedException e) {
					// Interruption becomes an IOException, so the blocked read ends if the worker
					// thread is interrupted.
					throw new InterruptedIOException();
				}
				return super.read(b, off, len);
			}
		});
		final String address = freshAddress("cover.png");
		final ExecutorService first = Executors.newSingleThreadExecutor();
		try {
			// The first download runs on its own thread, so the main thread can go on while it is
			// blocked.
			final Future<byte[]> firstRead = first.submit(() -> IOUtils.toByteArray(locations.at(address, slow).getInput()));
			// Waits until the first download has passed its first 32 bytes and is blocked.
			halfWritten.await();
			// A second location for the same address must return all 64 bytes while the first is
			// blocked. It must not wait for the first download, which only resumes after this
			// line, so waiting would hang the test. It must not return that download's 32 bytes
			// either.
			assertArrayEquals(IMAGE, IOUtils.toByteArray(locations.at(address, part(0, IMAGE.length)).getInput()));
			release.countDown();
			assertArrayEquals(IMAGE, firstRead.get());
		} finally {
			// Counting down again in finally frees the worker even when an assertion failed;
			// counting down twice does no harm.
			release.countDown();
			first.shutdown();
		}
	}
}
