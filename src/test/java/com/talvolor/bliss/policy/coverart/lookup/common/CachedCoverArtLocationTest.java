/*
 * Wraps test locations that serve a fixed byte string in CachedCoverArtLocation. One test runs
 * five downloads at once and checks that each returns the full bytes. Two more check that a
 * download which stalls past its time limit, or which breaks off halfway, leaves no cache file.
 * Each location gets a URI unique to the run, and every test deletes the cache file found through
 * the location's identifier when it is done.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class CachedCoverArtLocationTest {

	/**
	 * The bytes every test location serves, 19 in all.
	 */
	private static final byte[] IMAGE = "not really an image".getBytes();

	/**
	 * A location whose download only starts once all five lookups have reached it, so the five
	 * lookup threads are busy together when the copies are handed out.
	 */
	private static class TogetherLocation extends UriCoverArtLocation {
		/**
		 * One latch shared by all five locations.
		 */
		private final CountDownLatch allStarted;

		TogetherLocation(URI uri, CountDownLatch allStarted) {
			super(uri, null);
			this.allStarted = allStarted;
		}

		@Override
		protected InputStream getInput(URL location, HttpClientConfiguration httpConfig) throws IOException {
			// Each download counts down and then waits up to 10 seconds for the rest; if one never
			// arrives, the wait times out and the bytes are returned anyway.
			allStarted.countDown();
			try {
				allStarted.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return new ByteArrayInputStream(IMAGE);
		}
	}

	@Test
	public void fiveConcurrentDownloadsAllComplete() throws Exception {
		final CountDownLatch allStarted = new CountDownLatch(5);
		final List<CachedCoverArtLocation> locations = new ArrayList<CachedCoverArtLocation>();
		for (int i = 0; i < 5; i++) {
			// Each location is given 3000 as its second argument, where the stalling test gives
			// 500 and expects a time-out.
			locations.add(new CachedCoverArtLocation(new TogetherLocation(uniqueUri(i), allStarted), 3000));
		}
		// Five threads, one per location, so all five getInput calls can wait on the latch
		// together; with fewer threads the latch would only open by timing out.
		ExecutorService callers = Executors.newFixedThreadPool(5);
		try {
			List<Future<byte[]>> read = new ArrayList<Future<byte[]>>();
			for (final CachedCoverArtLocation location : locations) {
				read.add(callers.submit(new Callable<byte[]>() {
					@Override
					public byte[] call() throws Exception {
						InputStream input = location.getInput();
						try {
							// Reads the whole stream and closes it even when reading fails.
							return IOUtils.toByteArray(input);
						} finally {
							IOUtils.closeQuietly(input);
						}
					}
				}));
			}
			for (Future<byte[]> bytes : read) {
				// Each result must be the full byte string, with up to 30 seconds allowed per
				// future.
				assertArrayEquals(IMAGE, bytes.get(30, TimeUnit.SECONDS));
			}
		} finally {
			callers.shutdownNow();
			for (CachedCoverArtLocation location : locations) {
				// Deletes each cache file by its location's identifier, whether or not the
				// assertions passed.
				FileUtils.deleteQuietly(CachedCoverArtLocation.getCacheFile(location.getIdentifier()));
			}
		}
	}

	/**
	 * A location whose download sends part of the image and then stalls until released.
	 */
	private static class StallingLocation extends UriCoverArtLocation {
		private final CountDownLatch released;

		StallingLocation(URI uri, CountDownLatch released) {
			super(uri, null);
			this.released = released;
		}

		@Override
		protected InputStream getInput(URL location, HttpClientConfiguration httpConfig) throws IOException {
			return new InputStream() {
				private int sent;

				@Override
				public int read() throws IOException {
					// Sends the first half of the bytes, 9 of 19 by integer division, then waits
					// up to 30 seconds for release and fails as a reset connection.
					if (sent < IMAGE.length / 2) {
						return IMAGE[sent++];
					}
					try {
						released.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
					throw new IOException("Connection reset");
				}
			};
		}
	}

	@Test
	public void downloadThatTimesOutLeavesNoCacheFile() throws Exception {
		final CountDownLatch released = new CountDownLatch(1);
		// A limit of 500 against a read that can stall for up to 30 seconds, so the download is
		// expected to give up first.
		final CachedCoverArtLocation location = new CachedCoverArtLocation(new StallingLocation(uniqueUri(0), released), 500);
		final File cacheFile = CachedCoverArtLocation.getCacheFile(location.getIdentifier());
		try {
			try {
				// getInput may throw when the download times out; if it returns a stream, that
				// stream is closed at once.
				IOUtils.closeQuietly(location.getInput());
			} catch (IOException e) {
				// the download timed out
			}
			// The partial file is removed by the download thread once its wait is cut short.
			for (int i = 0; i < 50 && cacheFile.exists(); i++) {
				// Polls up to 50 times, 100 ms apart, about five seconds in all, for the partial
				// file to disappear.
				Thread.sleep(100);
			}
			assertFalse(cacheFile.exists());
		} finally {
			// Counting down lets a read still stalled end with its reset error.
			released.countDown();
			FileUtils.deleteQuietly(cacheFile);
		}
	}

	@Test
	public void downloadThatFailsMidwayLeavesNoCacheFile() throws Exception {
		// A latch of zero lets the stalled read fail at once with its reset error, so the download
		// breaks off halfway, well inside its limit.
		final CachedCoverArtLocation location = new CachedCoverArtLocation(new StallingLocation(uniqueUri(0), new CountDownLatch(0)), 3000);
		final File cacheFile = CachedCoverArtLocation.getCacheFile(location.getIdentifier());
		try {
			try {
				IOUtils.closeQuietly(location.getInput());
			} catch (IOException e) {
				// the download broke off
			}
			// Checked at once, with no polling, after getInput has returned or thrown.
			assertFalse(cacheFile.exists());
		} finally {
			FileUtils.deleteQuietly(cacheFile);
		}
	}

	private static URI uniqueUri(int i) {
		// The nanoTime value and the index keep each URI, and so each cache file, apart from other
		// locations and other runs.
		return URI.create("http://cover.example/" + System.nanoTime() + "-" + i + ".jpg");
	}
}
