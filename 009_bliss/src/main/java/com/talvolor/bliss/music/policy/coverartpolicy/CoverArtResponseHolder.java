/*
 * Produces cover art candidates for one album by building a web lookup from the supplied strategy
 * supplier, album, constraints and installer, then asking it for responses from each of its
 * sources. Responses can be pulled lazily, one source at a time, or pushed to a closure while the
 * sources are queried concurrently on a shared thread pool. A failure at one source is logged and
 * skipped so the remaining sources still contribute. Serialisation goes through a proxy that keeps
 * the constructor arguments and rebuilds a fresh holder from them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.util.ParameterisedRunnable;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class CoverArtResponseHolder implements ResponseHolder, Serializable {

	private static final Logger LOG = Logger.getLogger(CoverArtResponseHolder.class);

	private final Album album;
	private final CoverArtConstraints[] constraints;
	private final Supplier<WebCoverArtLookupStrategy> lookupStrategy;

	private final StorageStrategyInstaller installer;
	private final HttpClientConfiguration httpClientConfiguration;

	/**
	 * Static, so all holders in the JVM share these five threads; at most five source lookups run
	 * at once across every parallel call, and the rest queue.
	 */
	private final static ExecutorService parallelExecutor = Executors.newFixedThreadPool(5);

	public CoverArtResponseHolder(Supplier<WebCoverArtLookupStrategy> lookupStrategy, Album album,
			CoverArtConstraints[] constraints, StorageStrategyInstaller installer, HttpClientConfiguration httpClientConfiguration) {
		this.lookupStrategy = lookupStrategy;
		this.album = album;
		this.constraints = constraints;
		this.installer = installer;
		this.httpClientConfiguration = httpClientConfiguration;
	}

	/**
	 * Serialises a proxy holding the five constructor arguments instead of this object; the static
	 * executor and logger are not part of the stream.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new CoverArtResponseHolderSerialisationProxy(lookupStrategy, album, constraints, installer, httpClientConfiguration);
	}

	/**
	 * Mirrors the holder's fields so the stream carries only the constructor arguments.
	 */
	private static final class CoverArtResponseHolderSerialisationProxy implements Serializable {
		private final Album album;
		private final CoverArtConstraints[] constraints;
		private final Supplier<WebCoverArtLookupStrategy> lookupStrategy;
		private final StorageStrategyInstaller installer;
		private final HttpClientConfiguration httpClientConfiguration;

		public CoverArtResponseHolderSerialisationProxy(Supplier<WebCoverArtLookupStrategy> lookupStrategy, Album album,
				CoverArtConstraints[] constraints, StorageStrategyInstaller installer,
				HttpClientConfiguration httpClientConfiguration) {
			this.lookupStrategy = lookupStrategy;
			this.album = album;
			this.constraints = constraints;
			this.installer = installer;
			this.httpClientConfiguration = httpClientConfiguration;
		}

		/**
		 * Turns the deserialised proxy back into a holder through the public constructor, so the
		 * stream yields a normal instance.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new CoverArtResponseHolder(lookupStrategy, album, constraints, installer, httpClientConfiguration);
		}
	}

	@Override
	public String getDescriptor() {
		return CoverArtResponseHolder.class.getSimpleName();
	}

 
	/**
	 * Lazy: the transform runs no lookup until the returned Iterable is iterated, and then queries
	 * sources one after another on the caller's thread. Iterating the result twice repeats the
	 * lookups against the same lookup future.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Iterable<Response> getResponses() {
		final AlbumCoverArtComplianceFromParts.WebCoverArtLookupFuture lookupFuture = createLookupFuture();
		return Iterables.concat(Iterables.transform(lookupFuture.getSources(), new Function<String, Iterable<? extends Response>>() {
			@Override
			public Iterable<? extends Response> apply(String input) {
				try {
					return lookupFuture.getResponses(input, httpClientConfiguration);
				} catch (WebCoverArtLookupException e) {
					// A failing source contributes an empty list, so concatenation goes on with
					// the next source instead of aborting the whole iteration.
					LOG.warn("Failed to lookup art from " + input, e);
					return Collections.emptyList();
				}
			}
		}));
	}

	/**
	 * Each call builds a new lookup future, so separate calls to the two response methods never
	 * share lookup state.
	 */
	private AlbumCoverArtComplianceFromParts.WebCoverArtLookupFuture createLookupFuture() {
		return AlbumCoverArtComplianceFromParts.createLookupFuture(lookupStrategy, album, constraints,
				installer);
	}

	/**
	 * Blocks the caller until every submitted source has completed or failed, and runs the closure
	 * on the calling thread in completion order, not source order.
	 */
	@Override
	public void forEachResponseParallel(final ParameterisedRunnable<Response> closure) {
		final AlbumCoverArtComplianceFromParts.WebCoverArtLookupFuture lookupFuture = createLookupFuture();

		// A lazy view over the sources; each pass over it creates new Callable objects, which only
		// cost anything when submitted.
		Iterable<Callable<Iterable<? extends Response>>> callables = Iterables.transform(lookupFuture.getSources(),
				new Function<String, Callable<Iterable<? extends Response>>>() {
					@Override
					public Callable<Iterable<? extends Response>> apply(final String input) {
						return new Callable<Iterable<? extends Response>>() {
							@Override
							public Iterable<? extends Response> call() throws Exception {
								return lookupFuture.getResponses(input, httpClientConfiguration);
							}
						};
					}
				});

		// The completion service hands back futures in the order their tasks finish, so a fast
		// source is processed before a slow one submitted earlier.
		CompletionService<Iterable<? extends Response>> ecs = new ExecutorCompletionService<Iterable<? extends Response>>(parallelExecutor);

		for (Callable<Iterable<? extends Response>> callable : callables) {
			ecs.submit(callable);
		}

		// Takes exactly as many results as tasks were submitted, so it returns only after every
		// source has finished or failed, or once the calling thread is interrupted.
		for (int i = 0; i < Iterables.size(callables); i++) {
			try {
				Future<Iterable<? extends Response>> future = ecs.take();
				Iterable<? extends Response> responses = future.get();
				// A task that returns null is skipped rather than iterated.
				if (responses != null) {
					for (Response response : responses) {
						closure.run(response);
					}
				}
			} catch (InterruptedException e) {
				LOG.info("Interrupted while waiting for responses", e);
				// Restores the interrupt flag before returning; tasks already submitted keep
				// running in the shared pool and their results are dropped.
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException e) {
				// A source that threw is logged and counted as taken, so the loop still waits for
				// the remaining sources.
				LOG.info("Exception while retrieving cover art", e);
			}
		}

	}
}
