/*
 * Builds a cover-art response that, when executed, installs an image from a known location and
 * reports the outcome as an Execution. It first checks that the source is a valid image, then lets
 * the context install it into a results collector. It then sorts the collected storage outcomes
 * into successes and failures and logs a summary to the activity log. Instances are made only
 * through the from factories, and serialisation goes through a proxy that carries just
 * probability, title and description.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.music.policy.ContextualResponse;
import com.talvolor.bliss.music.policy.DefaultResponseInformation;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtSaveStrategyResultsImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.UriFunctions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

public class InstallImageFromLocationResponse 
	extends DefaultResponseInformation 
	implements ContextualResponse<ResponseContexts.InstallPredeterminedImageContext>, Serializable {

	/**
	 * Score reported by getProbability; execute never reads it.
	 */
	private final double probability;
	private final String title;
	private final String desc;
	
	private InstallImageFromLocationResponse(double probability, String title, String desc) {
		this.probability = probability;
		this.title = title;
		this.desc = desc;
	}
	
	/**
	 * Uses "Install artwork" as both the title and the description.
	 */
	public static InstallImageFromLocationResponse from(double probability) {
		return from(probability, "Install artwork", "Install artwork");
	}
	public static InstallImageFromLocationResponse from(double probability, String title, String desc) {
		return new InstallImageFromLocationResponse(probability, title, desc);
	}

	//
	// BEGIN { Serialisation
	
	private Object writeReplace() throws ObjectStreamException {
		// Replaces this object with the proxy in the stream, so only the three fields are written;
		// the proxy's readResolve rebuilds the instance through the private constructor.
		return new InstallImageFromLocationResponseSerialisationProxy(this);
	}
	
	protected static class InstallImageFromLocationResponseSerialisationProxy implements Serializable {
		
		private final double probability;
		private final String title;
		private final String desc;
		
		public InstallImageFromLocationResponseSerialisationProxy(InstallImageFromLocationResponse resp) {
			this.probability = resp.probability;
			this.title = resp.title;
			this.desc = resp.desc;
		}
		
		private Object readResolve() throws ObjectStreamException {
			return new InstallImageFromLocationResponse(probability, title, desc);
		}
		
	} // end 'class: InstallImageFromLocationResponseSerialisationProxy'
	
	// END } serialisation
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getDescription() {
		return desc;
	}

	public URL getImageLocation() {
		return null;
	}

	public URL getThumbnailLocation() {
		return null;
	}
	
	public double getProbability() {
		return this.probability;
	}

	@Override
	public Execution execute(ActivityLog activityLog, Platform platform, ResponseContexts.InstallPredeterminedImageContext ctx) throws InterruptedException {
		// The results collector starts empty, is filled by ctx.install, and is read back through
		// its visitor.
		CoverArtLocation cal = ctx.source;
		String urlString = cal.getIdentifier().toString();
		CoverArtSaveStrategyResultsImpl results = new CoverArtSaveStrategyResultsImpl();
	
		// Wrapping isValidImage in a Try means an exception from the check sends control to the
		// invalid-image branch instead of escaping execute.
		Try<Boolean> tryCheckValidity = Try.of(() -> cal.isValidImage());
		if(!tryCheckValidity.isFailure() && tryCheckValidity.get()) {
			activityLog.flush();
			return Try.run(() -> {
				// Save the resource
				ctx.install(results);
			})
			.map(v -> {
				List<URI> successes = Lists.newArrayList();
				List<CoverArtStorageStrategyResults.CoverArtStorageFailure> failures = Lists.newArrayList();
				// Each storage outcome is sorted into successes or failures; alternatives and the
				// finished callback are ignored here.
				results.visit(new CoverArtStorageStrategyResults.CoverArtStorageStrategyResultsVisitor() {

					@Override
					public void failure(CoverArtStorageStrategyResults.CoverArtStorageFailure failure) {
						failures.add(failure);
					}

					@Override
					public void success(URI success) {
						successes.add(success);
					}
					
					@Override
					public void alternatives(List<CoverArtResult> alternatives) {}

					@Override
					public void finished() {}
					
				});
				// Any failure fails the whole execution, even if some files were saved. For
				// example, two failures and one success give three failed children, the last
				// listing the saved paths.
				if( !failures.isEmpty() ) {
					List<Execution> children = failures.stream().map(casf -> Execution.failed(casf.getReason())).collect(Collectors.toList());
					if( !successes.isEmpty() ) {
						children.add(Execution.failed("However, artwork was saved in the following files: " + Iterables.transform(successes, UriFunctions.URI_PATH)));
					}
					Execution aggregateFailure = Execution.failed(children);
					
					String failMsg = "Installation of " + urlString + " failed: " + aggregateFailure.getMessage();
					activityLog.log(ActivityLog.Level.ERROR, failMsg);
					return aggregateFailure;
				}
				else {
					// With no failures, every saved URI path is joined with ", " into the message
					// that is both logged and returned.
					String msg = "Installed " + urlString + " at: " + Joiner.on(", ").join(Iterables.transform(successes, UriFunctions.URI_PATH));
					activityLog.log(ActivityLog.Level.INFO, msg);
					Execution execution = Execution.success(msg, 1);
					return (Execution) execution;
				}
			})
			.recover(x -> API.Match(x).of(
				API.Case(API.$(Predicates.instanceOf(Throwable.class)), t -> {
					return Execution.failed(t.getMessage(), t);
				})
            ))
			.get();
		} else {
			// Reached both when isValidImage returns false and when it throws. The fold's left
			// handler appends the exception message and attaches the cause, while the right
			// handler covers the plain false case.
			String failMsgPrefix = "Won't install artwork because image at " + urlString + " wasn't valid";
			Execution exec = tryCheckValidity
				.fold(t -> {
					String msg = failMsgPrefix + " " + t.getMessage();
					activityLog.log(ActivityLog.Level.WARN, msg, t);
					return (Execution) Execution.failed(msg, t);
				}, b -> {
					activityLog.log(ActivityLog.Level.WARN, failMsgPrefix);
					return (Execution) Execution.failed(failMsgPrefix);
				});
			return exec;
		}
	}

} // end 'class: InstallImageFromLocationResponse'
