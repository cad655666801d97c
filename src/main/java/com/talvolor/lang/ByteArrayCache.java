/*
 * Interns byte arrays so that equal contents share one array, using a Guava LoadingCache keyed by
 * ByteBuffer wrappers. ByteBuffer equality and hashing go by content, and the loader returns the
 * key itself, so the first array seen for given contents becomes the shared copy. The cache is
 * bounded by total key bytes and evicts entries beyond that limit. A single JVM-wide instance is
 * built at class load, and tests can build their own.
 */
package com.talvolor.lang;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.Weigher;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

public class ByteArrayCache {

	/**
	 * Roughly max heap in megabytes divided by 128; the long division by 1_000_000 truncates
	 * before the double division.
	 */
	private static final double CACHE_SCALING_FACTOR = Runtime
			.getRuntime().maxMemory() / 1_000_000 / 128.0;
	/**
	 * With a 1_024_000_000-byte heap the factor is 1024 / 128.0 = 8.0, giving a limit of 8_000_000
	 * weight units, about one 128th of the heap.
	 */
	private static final long CACHE_SIZE = (long) (CACHE_SCALING_FACTOR * 1000 * 1000);
	private static final ByteArrayCache INSTANCE = new ByteArrayCache(
			CACHE_SIZE);
	private final LoadingCache<ByteBuffer, ByteBuffer> cache;

	private ByteArrayCache(long cacheSize) {
		this.cache = CacheBuilder.newBuilder().maximumWeight(cacheSize)
				.weigher(new Weigher<ByteBuffer, ByteBuffer>() {
					@Override
					public int weigh(ByteBuffer key, ByteBuffer value) {
						// Only the key array length is counted, since key and value are the same
						// buffer; array() needs an array-backed buffer, which wrap() always gives.
						return key.array().length;
					}
				}).build(new CacheLoader<ByteBuffer, ByteBuffer>() {
					@Override
					public ByteBuffer load(ByteBuffer key) {
						return key;
					}
				});
	}

	public static ByteArrayCache getInstance() {
		return INSTANCE;
	}

	public byte[] intern(byte[] bytes) {
		try {
			// Returns the array already cached for equal contents, or this one if none is. The
			// returned array is the cache key, so changing its bytes later leaves the entry filed
			// under its old hash.
			return cache.get(ByteBuffer.wrap(bytes)).array();
		} catch (ExecutionException shouldnthappen) {
			// The loader cannot throw a checked exception; propagate rethrows a RuntimeException
			// or Error as is and wraps anything else in a RuntimeException.
			throw com.google.common.base.Throwables.propagate(shouldnthappen);
		}
	}

	/**
	 * Package-private so tests can inspect entries and weights.
	 */
	LoadingCache<ByteBuffer, ByteBuffer> getCache() {
		return cache;
	}

	static ByteArrayCache junit_create(long cacheSizeBytes) {
		return new ByteArrayCache(cacheSizeBytes);
	}
}
