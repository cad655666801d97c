/*
 * Installs cover art from one location by passing it to a storage-strategy installer, then turns
 * the installer's per-target results into a single success or failure execution. The `from`
 * factories fix the title and description; the image location is derived from the location's URI.
 * `execute` first checks that the art can be read. It then lets the installer fill a results
 * object, visits that object to split saved URIs from failures, and builds the outcome. Any
 * failure at all makes the whole execution fail.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.music.policy.AggregateFailedResponseExecution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults.CoverArtStorageFailure;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults.CoverArtStorageStrategyResultsVisitor;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.ActivityLog.Level;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.UriFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

public class InstallImageFromLocationResponse extends DefaultResponse implements Serializable {
	private static final Logger LOG = Logger.getLogger(InstallImageFromLocationResponse.class);

	/**
	 * Only stored and exposed through getProbability; execute does not consult it.
	 */
	private final double probability;
	private final CoverArtLocation cal;
	private final StorageStrategyInstaller storageStrategyInstaller;

	private final String title;

	private final String desc;

	private InstallImageFromLocationResponse(CoverArtLocation cal, double probability, StorageStrategyInstaller ssi,
			String title, String desc) {
		this.probability = probability;
		this.cal = cal;
		this.storageStrategyInstaller = ssi;
		this.title = title;

		this.desc = desc;
	}

	public static InstallImageFromLocationResponse from(CoverArtLocation cal, double probability,
			StorageStrategyInstaller ssi) {
		// The default description appends the location's identifier URI as text, so it reads
		// "Install artwork at " followed by that URI.
		return from(cal, probability, ssi, "Install artwork", "Install artwork at " + cal.getIdentifier());
	}

	public static InstallImageFromLocationResponse from(CoverArtLocation cal, double probability,
			StorageStrategyInstaller ssi, String title, String desc) {
		return new InstallImageFromLocationResponse(cal, probability, ssi, title, desc);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public URL getImageLocation() {
		return calToUrl();
	}

	/**
	 * URI.toURL rejects URIs that are not absolute or have no URL handler. The checked
	 * MalformedURLException is rethrown unchecked, so getImageLocation throws rather than
	 * returning null.
	 */
	private URL calToUrl() {
		try {
			return cal.getIdentifier().toURL();
		} catch (MalformedURLException e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public URL getThumbnailLocation() {
		// Responses of this kind never offer a thumbnail, so callers must handle null.
		return null;
	}

	public double getProbability() {
		return probability;
	}

	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) {
		final String urlString = cal.getIdentifier().toString();
		final String startMsg = "Updating cover art to " + urlString;
		activityLog.log(Level.DEBUG, startMsg);
		if (LOG.isDebugEnabled()) {
			LOG.debug(startMsg);
		}

		CoverArtSaveStrategyResultsImpl results = new CoverArtSaveStrategyResultsImpl();
		// Reading is checked before the installer runs, so an unreadable location returns a plain
		// failure and no storage target is touched.
		if (!com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.canBeRead(cal)) {
			final String failMsg = "Won't install artwork because couldn't read " + urlString;
			activityLog.log(Level.DEBUG, failMsg);
			return FailedResponseExecution.message(failMsg);
		}

		// Pending activity log entries are flushed before the installer writes anything.
		activityLog.flush();

		storageStrategyInstaller.install(cal, results);

		final List<URI> successes = Lists.newArrayList();
		final List<CoverArtStorageFailure> failures = Lists.newArrayList();

		// Only success and failure callbacks are recorded; finished and alternatives are ignored
		// here.
		results.visit(new CoverArtStorageStrategyResultsVisitor() {

			@Override
			public void finished() {
			}

			@Override
			public void failure(CoverArtStorageFailure failure) {
				failures.add(failure);
			}

			@Override
			public void success(java.net.URI success) {
				successes.add(success);
			}

			@Override
			public void alternatives(List<CoverArtResult> alternatives) {
			}
		});

		// A single failure fails the whole execution even if other targets were saved. For
		// example, two failures and one success give three failed children: two reasons plus the
		// "However" note.
		if (!failures.isEmpty()) {
			List<FailedResponseExecution> children = Lists.newArrayList(Iterables.transform(failures,
					new Function<CoverArtStorageFailure, FailedResponseExecution>() {

						@Override
						public FailedResponseExecution apply(CoverArtStorageFailure input) {
							return FailedResponseExecution.message(input.getReason());
						}
					}));

			if (!successes.isEmpty()) {
				// The transformed iterable is concatenated through its toString, so paths appear
				// as a bracketed list such as "[/music/a/folder.jpg]".
				children.add(FailedResponseExecution.message("However, artwork was saved in the following files: "
						+ Iterables.transform(successes, UriFunctions.URI_PATH)));
			}

			AggregateFailedResponseExecution aggregateFailure = AggregateFailedResponseExecution.ofFailed(children);

			final String failMsg = "Installation of " + urlString + " failed: " + aggregateFailure.getMessage();
			if (LOG.isDebugEnabled()) {
				LOG.info(failMsg);
			}
			activityLog.log(Level.DEBUG, failMsg);
			return aggregateFailure;
		}

		// Paths are joined with ", ", for example "/a/folder.jpg, /b/folder.jpg". If the installer
		// reported neither successes nor failures, this still counts as success, and the message
		// ends after "at: ".
		final String msg = "Installed " + urlString + " at: "
				+ Joiner.on(", ").join(Iterables.transform(successes, UriFunctions.URI_PATH));
		if (LOG.isDebugEnabled()) {
			LOG.debug(msg);
		}

		activityLog.log(Level.DEBUG, msg);
		// A successful install reports a cost of 1, against 0 for the null response.
		SuccessfulResponseExecution execution = SuccessfulResponseExecution.costing(1).message(msg);

		return execution;
	}

}
