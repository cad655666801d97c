/*
 * Configuration edits that reset all compliancy in the music model on the platform's music-model
 * executor and, once that succeeds, hand the client to a rescan operation. enforceAll returns at
 * once with a progress carrying the reset future, and the rescan runs later in that future's
 * callback. Two private subclasses, reached through the static factories, fix the rescan
 * operation; one also replaces the client's library locations first.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.google.concurrent.ListenableFutures;
import com.google.common.util.concurrent.FutureCallback;

import io.vavr.API;
import io.vavr.CheckedConsumer;
import io.vavr.Predicates;
import io.vavr.control.Try;

import java.io.StringWriter;

import org.apache.log4j.Logger;

public abstract class RescanLibraryConfigurationEdit extends AggregatedPolicyConfigurationEdit {

	private static final Logger LOG = Logger.getLogger(RescanLibraryConfigurationEdit.class);

	/**
	 * Called with the platform's client only after the compliancy reset has completed
	 * successfully.
	 */
	private final CheckedConsumer<Client> rescanOp;

	public RescanLibraryConfigurationEdit(Platform platform, CheckedConsumer<Client> rescanOp, Iterable<PolicyConfigurationEdit> children) {
		super(platform, children);
		this.rescanOp = rescanOp;
	}

	/**
	 * Does not wait for the reset or the rescan; callers see completion through the
	 * settings-change future on the returned progress. The reset failure is wrapped in a
	 * RuntimeException because a Runnable cannot throw checked exceptions.
	 */
	@Override
	protected PolicyConfigurationProgress enforceAll() throws InterruptedException, MusicModelInitialisationException {
		// A reset failure is logged here and rethrown, so it fails the future. The rescan
		// callback does not run after a failed reset.
		Runnable r = () -> Try.run(() -> getPlatform().getStorageSubsystem().getMusicModelFromSubsystem().resetAllCompliancy())
				.onFailure(t -> LOG.error("Failed to execute rescan", t))
				.getOrElseThrow(t -> new RuntimeException(t));

		ListenableFutures.ListenableFutureWithExecutor<Void> runMusicModelOp = getPlatform().runMusicModelOp(r);
		FutureCallback<Void> callback = new FutureCallback<Void>() {

			@Override
			public void onSuccess(Void result) {
				// The settings dump is written into the StringWriter only when info logging is on.
				if (LOG.isInfoEnabled()) {
					StringWriter sw = new StringWriter();
					MusicPolicyConfigurationProvider.dumpCurrentSettings(getPlatform().getClient().getConfigurationProvider(), sw);
					LOG.info("Current settings: \n" + sw.getBuffer());
				}
				try {
					// Only an InterruptedException from the rescan is matched and rethrown as
					// such, to be handled by the catch below.
					Try.run(() -> rescanOp.accept(getPlatform().getClient()))
							.getOrElseThrow(t -> (InterruptedException) API.Match(t).of(
									API.Case(API.$(Predicates.instanceOf(InterruptedException.class)), x -> x)));
				} catch (InterruptedException e) {
					LOG.warn("Interrupted while re-evaluating");
					// Restores the interrupt flag that catching the exception cleared, so the
					// thread running this callback can still see it.
					Thread.currentThread().interrupt();
				}
			}

			@Override
			public void onFailure(Throwable t) {
				LOG.error("Won't start re-evaluation because resetting of compliancy failed", t);
			}

		};
		runMusicModelOp.addCallback(callback);
		return SuccessfulPolicyConfigurationProgress.newInstance()
				.withSettingsChangeFuture(runMusicModelOp);
	}

	public static RescanLibraryConfigurationEdit rescanExistingAndFilesystem(Platform p, Iterable<PolicyConfigurationEdit> children) {
		return new RescanExistingAndFilesystemConfigurationEdit(p, children);
	}

	public static RescanLibraryConfigurationEdit rescanExistingAndChangeFilesystem(Platform p, Iterable<String> libraryLocations, Iterable<PolicyConfigurationEdit> children) {
		return new RescanExistingAndChangeFilesystemConfigurationEdit(p, libraryLocations, children);
	}

	private static class RescanExistingAndFilesystemConfigurationEdit extends RescanLibraryConfigurationEdit {

		public RescanExistingAndFilesystemConfigurationEdit(Platform p, Iterable<PolicyConfigurationEdit> children) {
			super(p, c -> c.rescan(true), children);
		}

	}

	private static class RescanExistingAndChangeFilesystemConfigurationEdit extends RescanExistingAndFilesystemConfigurationEdit {

		private final Iterable<String> libraryLocations;

		public RescanExistingAndChangeFilesystemConfigurationEdit(Platform p, Iterable<String> libraryLocations, Iterable<PolicyConfigurationEdit> children) {
			super(p, children);
			this.libraryLocations = libraryLocations;
		}

		@Override
		protected PolicyConfigurationProgress enforceAll() throws InterruptedException, MusicModelInitialisationException {
			// The locations are set on the calling thread before the inherited enforceAll
			// schedules the reset, so the rescan always runs after this change.
			getPlatform().getClient().setMusicLibraries(libraryLocations);
			return super.enforceAll();
		}

	}

}
