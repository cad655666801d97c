/*
 * Builds RxJava transformers that take a stream of Albums and emit ComplianceExecutions over
 * ComplianceContainers. The public entry points pick a scheduler, a strategy function, a
 * concurrency and a buffer size, and all of them go through runAssessment, which wraps the
 * pipeline in RxJavaPipelineStages.onCancel. The pipeline splits albums across parallel rails and
 * wraps each album in an AlbumComplianceUpdate. It asks for assessor batches only when all of the
 * album's storage nodes exist, and turns those batches into an AssessmentAndRemediationStrategy.
 * It runs that strategy through the platform's policy executor under a guard, then merges the
 * rails back into one stream.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceContainer;
import com.talvolor.bliss.music.conceptual.model.ComplianceContainerFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.NullMusicModel;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.log4j.Log4J;
import com.talvolor.rxjava.RxJavaPipelineStages;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.parallel.ParallelFlowable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vavr.API;
import io.vavr.Tuple2;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.reactivestreams.Publisher;

public class ExecutePoliciesAndWriteCompliancyFlowable {

	/**
	 * Default bufferSize handed to onCancel by the entry points that take no explicit size.
	 */
	public static final int FLAT_MAP_BUFFER = 5;
	/**
	 * Default maxConcurrency handed to onCancel by the entry points that take no explicit limit.
	 */
	public static final int FLAT_MAP_CONCURRENCY = 10;
	private static final Logger LOG = Logger.getLogger(ExecutePoliciesAndWriteCompliancyFlowable.class);

	/**
	 * Wraps the assessor batches with AssessmentAndRemediationStrategy.remediating; used by every
	 * entry point that takes no strategy function.
	 */
	public static final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> REMEDIATE = (es) -> {
		return AssessmentAndRemediationStrategy.remediating(es);
	};
	/**
	 * Wraps the same batches with nonRemediating; for callers of the overloads that accept a
	 * strategy function.
	 */
	public static final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> NO_REMEDIATION = (es) -> {
		return AssessmentAndRemediationStrategy.nonRemediating(es);
	};

	/**
	 * Transformer that yields {@link ComplianceContainer} executions.
	 * <p>
	 * Runs assessment executions on the Computation Scheduler.
	 */
	public static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> executeOnComputationScheduler(Platform platform) {
		return executeOnComputationScheduler(platform, REMEDIATE);
	}

	public static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> executeOnComputationScheduler(Platform platform,
																													final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> assessmentAndRemediationStrategy) {
		// Uses the computation scheduler with FLAT_MAP_CONCURRENCY and FLAT_MAP_BUFFER.
		return runAssessmentStoreResults(Schedulers.computation(),
				platform,
				assessmentAndRemediationStrategy,
				FLAT_MAP_CONCURRENCY,
				FLAT_MAP_BUFFER);
	}

	public static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> executeOnComputationScheduler(Platform platform,
																													 final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> assessmentAndRemediationStrategy,
																													 int maxConcurrency,
																													 int bufferSize) {
		// Same as above but with caller-chosen concurrency and buffer size.
		return runAssessmentStoreResults(Schedulers.computation(),
				platform,
				assessmentAndRemediationStrategy,
				maxConcurrency,
				bufferSize);
	}

	static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> runAssessmentStoreResults(Scheduler policyExecutionScheduler,
			Platform platform,
			Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> assessmentAndRemediationStrategy,
			int maxConcurrency,
			int bufferSize) {
		// The identity transformer means each update goes straight on to the assessor lookup.
		return runAssessmentStoreResults(f -> f,
				Optional.of(policyExecutionScheduler),
				platform,
				assessmentAndRemediationStrategy,
				maxConcurrency,
				bufferSize);
	}

	static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> runAssessment(Optional<Scheduler> policyExecutionScheduler,
			Platform platform,
			final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> assessmentAndRemediationStrategy,
			int maxConcurrency,
			int bufferSize) {
		// Unlike runAssessmentStoreResults, this builds updates on a NullMusicModel instead of the
		// storage subsystem's music model.
		io.reactivex.rxjava3.functions.Function<Album, AlbumComplianceUpdate> complianceUpdateFromAlbum = album -> {
			return new AlbumComplianceUpdate(new NullMusicModel(),
					platform.getClient().getActivityStream(),
					album);
		};
		// An empty scheduler Optional means executeAssessmentStoreResults skips runOn.
		return runAssessment(f -> f,
				policyExecutionScheduler,
				platform,
				assessmentAndRemediationStrategy,
				maxConcurrency,
				bufferSize,
				complianceUpdateFromAlbum);
	}

	public static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> execute(Scheduler policyExecutionScheduler, Platform platform) {
		return runAssessmentStoreResults(f -> f, Optional.of(policyExecutionScheduler), platform, REMEDIATE, FLAT_MAP_CONCURRENCY, FLAT_MAP_BUFFER);
	}

	public static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> executeBuffered(Scheduler policyExecutionScheduler, Platform platform) {
		// Each update passes through a three-second time buffer and is re-emitted item by item.
		// policyCommandGivenSnExistence applies this stage to a single update, and only when all
		// of its storage nodes exist.
		return runAssessmentStoreResults(f -> {
											 return f.buffer(3, TimeUnit.SECONDS).
													 <AlbumComplianceUpdate>flatMapIterable(acus -> acus);
										 },
				Optional.of(policyExecutionScheduler),
				platform,
				REMEDIATE,
				FLAT_MAP_CONCURRENCY,
				FLAT_MAP_BUFFER);
	}

	// Compliance updates are built on the music model of the storage subsystem.
	private static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> runAssessmentStoreResults(FlowableTransformer<AlbumComplianceUpdate, AlbumComplianceUpdate> handleUpdates,
			Optional<Scheduler> policyExecutionScheduler,
			Platform platform,
			final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> assessmentAndRemediationStrategy,
			int maxConcurrency,
			int bufferSize) {
		io.reactivex.rxjava3.functions.Function<Album, AlbumComplianceUpdate> complianceUpdateFromAlbum = album -> {
			return new AlbumComplianceUpdate(platform.getStorageSubsystem().getMusicModelFromSubsystem(),
					platform.getClient().getActivityStream(),
					album);
		};
		// Hands the storage-backed update factory to the shared pipeline.
		return runAssessment(handleUpdates,
				policyExecutionScheduler,
				platform,
				assessmentAndRemediationStrategy,
				maxConcurrency,
				bufferSize,
				complianceUpdateFromAlbum);
	}

	private static FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>> runAssessment(FlowableTransformer<AlbumComplianceUpdate, AlbumComplianceUpdate> handleUpdates,
			Optional<Scheduler> policyExecutionScheduler,
			Platform platform,
			final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> assessmentAndRemediationStrategy,
			int maxConcurrency,
			int bufferSize,
			final io.reactivex.rxjava3.functions.Function<Album, AlbumComplianceUpdate> complianceUpdate) {
		// onCancel receives a factory that builds the pipeline from a guard, a mapping from an
		// album to its update's cancelled() form, and the concurrency and buffer limits.
		return f -> f.compose(RxJavaPipelineStages.<Album, ComplianceExecution<ComplianceContainer>>onCancel(
				guard -> executeAssessmentStoreResults(guard,
						policyExecutionScheduler,
						platform,
						handleUpdates,
						assessmentAndRemediationStrategy,
						complianceUpdate),
				album -> complianceUpdate.apply(album).cancelled(),
				maxConcurrency,
				bufferSize));
	}

	private static <CU extends ComplianceUpdate<Album, ComplianceContainer>>
	FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>>
	executeAssessmentStoreResults(RxJavaPipelineStages.Guard guard,
			Optional<Scheduler> policyExecutionScheduler,
			Platform platform,
			FlowableTransformer<CU, CU> handleUpdates,
			final Function<? super List<List<RemediatingComplianceAssessorExecutor<Compliance>>>, ? extends AssessmentAndRemediationStrategy> assessmentAndRemediationStrategy,
			io.reactivex.rxjava3.functions.Function<Album, CU> cu) {
		return f -> {
			// Splits the stream into rails at RxJava's default parallelism; without a scheduler,
			// runOn is skipped below.
			ParallelFlowable<Album> parallelFlowable = f.parallel();

			if (policyExecutionScheduler.isPresent()) {
				parallelFlowable = parallelFlowable.runOn(policyExecutionScheduler.get());
			}

			Level debug = Level.DEBUG;
			// Each item's start time is set and read within one synchronous onNext pass on a rail,
			// so the log reports that item's own elapsed time, truncated to whole seconds by
			// getSeconds.
			final ThreadLocal<Instant> startTimer = new ThreadLocal<>();
			// On each rail the album becomes an update, then map2 swaps the batch list for the
			// strategy built by assessmentAndRemediationStrategy. When guard.executeIfProceedable
			// yields nothing, a free execution over ComplianceContainerFactory.unknown() is
			// emitted in its place. sequential merges the rails without keeping input order.
			return parallelFlowable
					.map(a -> cu.apply(a))
					.doOnNext(acu -> Log4J.ifEnabled(LOG, debug, () -> LOG.log(debug, "Will queue " + acu.getElement().getName())))
					.flatMap(policyCommandGivenSnExistence(platform, handleUpdates))
					.doOnNext(t -> startTimer.set(Instant.now()))
					.doOnNext(t -> Log4J.ifEnabled(LOG, Level.INFO, () -> LOG.log(Level.INFO, "Will execute policies on " + t._1.getElement().getName())))
					.map(t -> t.map2(assessmentAndRemediationStrategy))
					.map(t -> guard
							.executeIfProceedable(
									() -> platform.getClient().getPolicyExecutor().executeCommand(t._1, t._2)
							)
							.orElseGet(() -> ComplianceExecutions.<ComplianceContainer>free(ComplianceContainerFactory.unknown())))
					.doOnNext(ce -> Log4J.ifEnabled(LOG,
							Level.INFO,
							() -> LOG.log(Level.INFO,
									"Completed policy execution in " +
											Duration.between(startTimer.get(), Instant.now()).getSeconds() +
											"s")))
					.sequential()
					.doOnNext(ce -> LOG.debug("ExecutePoliciesAndWriteCompliancyFlowable.executeAssessmentStoreResults() end"));
		};
	}

	/**
	 * Pairs each update with its assessor batches. Nodes failing StorageNodePredicates.EXISTS are
	 * collected first; for an album with three nodes of which one is missing, a warning names that
	 * node. That update is then paired with an empty batch list and skips handleUpdates and the
	 * policy distributor.
	 */
	protected static <CU extends ComplianceUpdate<Album, ComplianceContainer>> io.reactivex.rxjava3.functions.Function<CU, ? extends Publisher<Tuple2<CU, List<List<RemediatingComplianceAssessorExecutor<Compliance>>>>>>
	policyCommandGivenSnExistence(Platform platform,
					FlowableTransformer<CU, CU> handleUpdates) {
		return acu -> {
			List<? extends StorageNode> tracksDontExist =
					acu.getElement().getStorageNodes().stream()
							.filter(Predicates.not(StorageNodePredicates.EXISTS))
							.collect(Collectors.toList());
			if (tracksDontExist.isEmpty()) {
				// Only albums with every node present go through handleUpdates, and the batches
				// are looked up for the element of the update that comes out of it.
				return Flowable.just(acu)
						.compose(handleUpdates)
						.map(u -> API.Tuple(u, platform.getPolicyDistributor().assessorsAndRemediators(u.getElement())));
			} else {
				String msg = "Didn't pass through " + acu.getElement() + " for assessment because some of tracks don't exist: " + Joiner.on(",").join(tracksDontExist);
				LOG.warn(msg);
				// The update still flows on, so downstream still builds a strategy and runs the
				// guarded command for it, with an empty batch list.
				return Flowable.just(acu)
						.map(u -> API.Tuple(u, ImmutableList.<List<RemediatingComplianceAssessorExecutor<Compliance>>>of()));
			}
		};
	}
}
