/*
 * Runs compliance assessments for one album and folds them into a single ComplianceExecution. A
 * Function3 of album, activity log and platform yields a Try of AssessmentResults. By default it
 * is built from batches of RemediatingComplianceAssessorExecutors, each run by its own
 * AssessAndRemediateDriver in list order, and a successful batch's album is passed on to the next
 * batch. execute applies that function, rethrows interruptions and unchecked failures, and wraps
 * any other failure. It then flattens every collected execution's compliance items into one
 * execution that carries the context's cost and album.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import io.vavr.API;
import io.vavr.Function3;
import io.vavr.Predicates;
import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Executes batches of {@link ComplianceAssessor}s and returns the {@link ComplianceExecution}s they create.
 *
 * <p>Batches get executed one by one, with the album produced by a successful batch being fed as input
 * to the next batch.
 */
public class ComplianceAssessorPolicyCommand<C extends Compliance> implements PolicyCommand<C> {
	/**
	 * Names the step that turns collected AssessmentResults into the final ComplianceExecution;
	 * execute supplies it as a lambda.
	 */
	public interface ComplianceExecutionCreator<E extends ComplianceExecution<C>, C extends Compliance> extends Function<AssessmentResults<C>, ComplianceExecution<C>> {

	}

	private static final Logger LOG = Logger.getLogger(ComplianceAssessorPolicyCommand.class);
	/**
	 * Produces the assessment outcome for an album; execute turns a failed Try into an exception
	 * instead of returning it.
	 */
	private final Function3<Album, ActivityLog, Platform, Try<AssessmentResults<C>>> assessorExecutor;

	/**
	 * Default path: the batch list is captured by reference in the sequential batch runner from
	 * collectAssessmentResults and read on every execute call.
	 */
	public ComplianceAssessorPolicyCommand(List<List<RemediatingComplianceAssessorExecutor<C>>> assessorBatches) {
		this(collectAssessmentResults(assessorBatches));
	}

	// Every batch is executed, even after a failure; the first failure becomes the overall result.
	private static <C extends Compliance> Function3<Album, ActivityLog, Platform, Try<AssessmentResults<C>>> collectAssessmentResults(List<List<RemediatingComplianceAssessorExecutor<C>>> assessorBatches) {
		return (album, activityLog, platform) -> {
			// Keeps one Try per batch, in batch order, for the reduction below.
			List<Try<AssessmentResults<C>>> results = new ArrayList<>(assessorBatches.size());
			Album currentAlbum = album;
			for (List<RemediatingComplianceAssessorExecutor<C>> assessorBatch : assessorBatches) {
				// Each batch gets a fresh driver, fed the album as left by the last successful
				// batch; with batches A then B, if A fails then B still sees the original input
				// album.
				AssessAndRemediateDriver<C> driver = new AssessAndRemediateDriver<>(assessorBatch);
				Try<AssessmentResults<C>> tryBatchResults = driver.apply(currentAlbum, activityLog, platform);
				// only a successful batch updates the album handed to the next batch
				if (tryBatchResults.isSuccess()) {
					// copy over currentAlbum
					AssessmentResults<C> ar = tryBatchResults.get();
					// anyUpdate returns the album held in the batch's execution context.
					currentAlbum = ar.anyUpdate();
				}
				results.add(tryBatchResults);
			}
			// get an aggregate result of all results so far, by analyzing each try and aggregating their successful results.
			AtomicReference<Try<AssessmentResults<C>>> trySoFar = results.stream()
																		 .collect(AtomicReference::new,
																				 (AtomicReference<Try<AssessmentResults<C>>> soFar, Try<AssessmentResults<C>> tryNextResults) -> {
																					 {
																						 // The reference starts out holding null, so the
																						 // first Try, success or failure, is stored as it is.
																						 Optional<Try<AssessmentResults<C>>> optSoFarResults = Optional.ofNullable(soFar.get());
																						 if (!optSoFarResults.isPresent()) {
																							 soFar.set(tryNextResults);
																						 } else { // soFar already has at least one element
																							 Try<AssessmentResults<C>> soFarResults = optSoFarResults.get();
																							 // Once a failure is held it is never replaced, so
																							 // for results [success A, failure F, success C] the
																							 // reduction ends as F and C's assessments are
																							 // dropped.
																							 if (soFarResults.isFailure()) {
																								 // do nothing. nothing can save this reduction from failure.
																							 } else {
																								 // soFar is still clean, so we begin merging.
																								 if (tryNextResults.isSuccess()) {
																									 AssessmentResults<C> soFarAssessmentResults = soFarResults.get();
																									 AssessmentResults<C> thisAssessmentResults = tryNextResults.get();
																									 // The merged context is the later batch's context
																									 // with addCost applied to the earlier costSoFar, so
																									 // the merged album is always the later batch's
																									 // album.
																									 ComplianceAssessor.AssessorExecutionContext combinedCtx = thisAssessmentResults.ctx.addCost(soFarAssessmentResults.ctx.costSoFar);
																									 // Assessments are concatenated in batch order,
																									 // earlier batches first.
																									 ImmutableList<ComplianceExecution<C>> combinedAssessments = ImmutableList.<ComplianceExecution<C>>builder()
																																									  .addAll(soFarAssessmentResults.assessments)
																																									  .addAll(thisAssessmentResults.assessments)
																																									  .build();
																									 soFar.set(Try.success(new AssessmentResults<C>(combinedCtx, combinedAssessments)));
																								 } else if (tryNextResults.isFailure()) {
																									 // A failure after one or more successes replaces the
																									 // merged success.
																									 soFar.set(tryNextResults);
																								 }
																							 }
																						 }
																					 }
																				 },
																				 (opt1, opt2) -> {
																					 // The combiner is only called for parallel streams;
																					 // results.stream() is sequential, so the accumulator
																					 // above sees every element.
																					 throw new IllegalStateException("parallelism not supported");
																				 });
			// in case there was nothing in the AtomicReference
			Try<AssessmentResults<C>> totalResults =
					Optional.ofNullable(trySoFar.get())
							.orElseGet(() -> Try.success(new AssessmentResults<C>(ComplianceAssessor.AssessorExecutionContext.forAlbum(album), ImmutableList.of()))); // EMPTY but successful
			// With no batches the reference stays null and the result is a success with no
			// assessments, whose context comes from forAlbum on the input album.
			return totalResults;
		};
	}

	public ComplianceAssessorPolicyCommand(Function3<Album, ActivityLog, Platform, Try<AssessmentResults<C>>> assessorExecutor) {
		this.assessorExecutor = assessorExecutor;
	}

	/**
	 * Logs and flushes the album name before running. An Error or RuntimeException cause is
	 * rethrown unchanged by onFailure, and any other cause reaches getOrElseThrow and is wrapped
	 * in a new RuntimeException.
	 */
	@Override
	public ComplianceExecution<C> execute(Album album, Platform platform, ActivityLog activityLog) throws InterruptedException {
		activityLog.log(ActivityLog.Level.DEBUG, "Assessing " + ModelUtils.getAlbumByArtistString(album));
		activityLog.flush();

		// execute assessments
		Try<AssessmentResults<C>> tryAssesResults = assessorExecutor.apply(album, activityLog, platform);
		// Checked first so an interruption keeps its checked type instead of being wrapped below.
		if (tryAssesResults.isFailure() && tryAssesResults.getCause() instanceof InterruptedException) {
			throw (InterruptedException) tryAssesResults.getCause();
		}
		// checkIfFailure
		AssessmentResults<C> result = tryAssesResults
				.onFailure(Error.class, e -> {
					throw (Error) e;
				})
				.onFailure(RuntimeException.class, rte -> {
					throw (RuntimeException) rte;
				})
				.getOrElseThrow(e -> (RuntimeException) API.Match(e).of(
						API.Case(API.$(Predicates.instanceOf(RuntimeException.class)), rte -> rte),
						API.Case(API.$(), ex -> new RuntimeException(ex))));

		ComplianceExecutionCreator<ComplianceExecution<C>, C> complianceForAssessments = (assessmentResults) -> {
					Collection<ComplianceExecution<C>> completedAssessments = assessmentResults.getAssessments();
					// Flattens each execution's compliance collection into one list in execution
					// order; executions holding [x] and [y, z] give [x, y, z].
					ImmutableList<C> caps = ImmutableList.<C>builder()
														 .addAll(completedAssessments.stream().flatMap(e -> e.getCompliance().stream()).collect(Collectors.toList()))
														 .build();
					// The single result carries the cost and album of the merged context, so a
					// caller receives the album as left by the last successful batch.
					ComplianceExecution<C> execution = ComplianceExecutions.<C>itllCostYa(caps, assessmentResults.getCost(), assessmentResults.anyUpdate());
					return execution;
				};
		return complianceForAssessments.apply(result);
	}

	@Override
	public String toString() {
		// Only the executor function appears in the string form.
		return MoreObjects.toStringHelper(this).addValue(assessorExecutor).toString();
	}

	/**
	 * Assessments collected so far, together with their execution context.
	 */
	public static class AssessmentResults<C extends Compliance> {
		/**
		 * Holds the running cost and the album; getCost and anyUpdate read from it.
		 */
		private final ComplianceAssessor.AssessorExecutionContext ctx;
		/**
		 * Stored as given; the merge step in collectAssessmentResults builds new ImmutableLists
		 * instead of changing it.
		 */
		private final Collection<ComplianceExecution<C>> assessments;

		public AssessmentResults(ComplianceAssessor.AssessorExecutionContext ctx, Collection<ComplianceExecution<C>> completedAssessments) {
			this.ctx = ctx;
			this.assessments = completedAssessments;
		}

		public Collection<ComplianceExecution<C>> getAssessments() {
			return assessments;
		}

		public ComplianceAssessor.AssessorExecutionContext getExecutionContext() {
			return ctx;
		}

		public int getCost() {
			return ctx.costSoFar;
		}

		public Album anyUpdate() {
			return ctx.album;
		}
	}
}
