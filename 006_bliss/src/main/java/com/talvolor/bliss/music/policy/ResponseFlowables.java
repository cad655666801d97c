/*
 * Builds RxJava transformers that run a policy response against an album and then re-assess the
 * result. useLatestResponseOrSkip looks up the album's current compliance and swaps in a stored
 * response with the same descriptor. execResponse runs the response through the platform's policy
 * executor. execResponseAndReassess feeds the albums that the execution reports into an
 * assessment. The nested Activity class wraps an operation so that an activity is committed to an
 * ActivityStream before it runs, then updated with cost, state and album info afterwards; the
 * activity builder travels inside the tuple between those steps.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentSource;
import com.talvolor.bliss.music.conceptual.model.ComplianceContainer;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.conceptual.model.MusicModel;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.platform.activity.ActivitySource;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityDao;
import com.talvolor.bliss.platform.activity.model.ActivityDaos;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.AlbumActivitySource;
import com.talvolor.bliss.platform.activity.model.ResponseExecutionActivity;
import com.talvolor.bliss.platform.activity.model.ResponseExecutionActivityBuilderImpl;
import com.talvolor.bliss.platform.activity.model.ResponseExecutionActivityDao;
import com.talvolor.bliss.platform.activity.model.ResponseExecutionActivityDaoImpl;
import com.talvolor.bliss.platform.activity.model.TextActivityBuilder;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.collections.Iterables2;
import com.talvolor.log4j.Log4JFunctions;
import com.talvolor.util.Optionals;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.Tuple2;
import io.vavr.Tuple3;
import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.reactivestreams.Publisher;

public class ResponseFlowables {
	
	private static final Logger LOG = Logger.getLogger(ResponseFlowables.class);
	
	/**
	 * Separate named logger used only for the debug traces that compare the original descriptor
	 * with each candidate's, so its level can be set apart from LOG.
	 */
	private static final Logger RESPONSE_EXEC_DESCRIPTOR_LOG = Logger.getLogger("RESPONSE_EXEC_DESCRIPTOR_LOG");
	
	/**
	 * Puts the descriptor-based response swap in front of execute-and-reassess, so the swapped
	 * pair is the one that gets executed, not the caller's original.
	 */
	public static FlowableTransformer<Tuple2<Album, Response>, Tuple2<Execution, ComplianceExecution<ComplianceContainer>>> execLatestResponseForComplianceAndReassess(Platform platform, Optional<Scheduler> policyExecutionScheduler) {
		return f -> {
			// swap in the latest matching response, then execute it and re-assess
			Flowable<Tuple2<Execution, ComplianceExecution<ComplianceContainer>>> execResponseAndReassess =
				f.compose(useLatestResponseOrSkip(platform))
				.compose(execResponseAndReassess(platform, policyExecutionScheduler));
			return execResponseAndReassess;
		};
	}
	
	/**
	 * Emits one (Execution, ComplianceExecution) pair per assessed album. Both flatMaps pass
	 * delayErrors false with a maxConcurrency and prefetch of 1, so pairs are executed strictly in
	 * order and an error from either stage ends the stream at once.
	 */
	public static FlowableTransformer<Tuple2<Album, Response>, Tuple2<Execution, ComplianceExecution<ComplianceContainer>>> execResponseAndReassess(Platform platform, Optional<Scheduler> policyExecutionScheduler) {
		return f -> f.flatMap(o -> {
			Tuple2<Album, Response> tAlbumAndResponse = (Tuple2<Album, Response>) o;
			// Wraps the single response in its own Flowable so execResponse can be reused, then
			// puts the Execution where the Response was, keeping the album.
			return Flowable.just(tAlbumAndResponse._2)
				.compose(execResponse(platform))
				.map(exec -> tAlbumAndResponse.map2(ignored -> (Execution) exec));
		}, false, 1, 1)
		.flatMap(o -> {
			Tuple2<Album, Execution> tAlbumAndExecution = (Tuple2<Album, Execution>) o;
			Album originalAlbum = tAlbumAndExecution._1;
			Execution execute = tAlbumAndExecution._2;
			// The albums to re-assess come from Iterables2.or, given the execution's latest albums
			// and the original album as the alternative.
			List<Album> updatedAlbums = List.ofAll(Iterables2.or(execute.anyUpdate().getLatestAlbums(), originalAlbum));
			// Runs the assessment with NO_REMEDIATION and single concurrency, and pairs the same
			// execution with each compliance execution it emits; errors are logged with their
			// message at ERROR level and still passed downstream.
			Flowable<Tuple2<Execution, ComplianceExecution<ComplianceContainer>>> map = Flowable.fromIterable(updatedAlbums)
				.compose(ExecutePoliciesAndWriteCompliancyFlowable.runAssessment(policyExecutionScheduler, platform, ExecutePoliciesAndWriteCompliancyFlowable.NO_REMEDIATION, 1, 1))
				// pass through the execution
				.map(ce -> API.Tuple(execute, (ComplianceExecution<ComplianceContainer>) ce))
				.doOnError(Log4JFunctions.throwableConsumer(LOG, Level.ERROR, t -> t.getMessage())::accept);
			return map;
		}, false, 1, 1);
	}
	
	/**
	 * Each input maps to exactly one output with the same album. Its response is the first
	 * response of the first matching holder, or the original response when no compliance, holder
	 * or response is found.
	 */
	public static FlowableTransformer<Tuple2<Album, Response>, Tuple2<Album, Response>> useLatestResponseOrSkip(Platform platform) {
		return f -> f.map(input -> {
			Tuple2<Album, Response> tAlbumAndResponse = input;
			Album latestAlbum = tAlbumAndResponse._1();
			Response originalResponse = tAlbumAndResponse._2();
			RESPONSE_EXEC_DESCRIPTOR_LOG.debug("Current descriptor: " + originalResponse.getDescriptor() + " from " + originalResponse.getClass().getSimpleName());
			WriteableMusicModel mm = platform.getStorageSubsystem().getMusicModelFromSubsystem();
			CheckedFunction0<Option<ComplianceContainer>> supplyCurrentComplianceByLookingUpStorageNodes = 
			// fallback: look up the compliance through each of the album's storage nodes and take the first found
			() -> {
				// liftTry turns an exception from a storage-node lookup into a Failure instead of
				// letting it escape the stream pipeline.
				Iterable<Try<Stream<ComplianceContainer>>> tryCompliances = latestAlbum.getStorageNodes().stream()
					.map(
						CheckedFunction1.<StorageNode, Stream<Compliancy<Album>>> liftTry(
							storageNode -> mm
								.getAlbumForStorageNode(storageNode).stream()
								)
							)
							.map(t -> t.map(s -> s.map(Compliancy::getCompliance)))::iterator;
				Stream<ComplianceContainer> flattenedStream = Stream.empty();
				// Every node's lookup is evaluated here, in node order, and the first Failure is
				// rethrown, failing the whole fallback; only the concatenated result streams stay
				// lazy until findFirst.
				for (Try<Stream<ComplianceContainer>> tryCompliance : tryCompliances) {
					Stream<ComplianceContainer> compliances = tryCompliance.getOrElseThrow(t -> t);
					flattenedStream = Stream.concat(flattenedStream, compliances);
				}
				return Option.ofOptional(flattenedStream.findFirst());
			};
			CheckedFunction0<Option<Compliancy<Album>>> lookupWithNames = () -> MusicModel.findCompliancy(mm, latestAlbum);
			// The fallback runs when the primary lookup throws or finds nothing. filter turns an
			// empty Option into a Failure, and getOrElseTry then evaluates the storage-node
			// lookup, which rethrows anything that lookup throws and so errors the flowable.
			Option<ComplianceContainer> existingCompliance = 
				Try.<Option<Compliancy<Album>>> of(lookupWithNames)
					.map(co -> co.map(Compliancy::getCompliance))
					.filter(Option::isDefined)
					.getOrElseTry(supplyCurrentComplianceByLookingUpStorageNodes);
			// we find the latest matching response holder and use the head 
			Option<ResponseHolder> latestMatchingResponseHolder = List.ofAll(existingCompliance
				.map(cc -> ComplianceUtils.allResponseHolders(cc, platform.getResponseBroker(latestAlbum)))
					.fold(() -> List.empty(), List::ofAll))
					.filter(r -> {
						String thisDescriptor = r.getDescriptor();
						RESPONSE_EXEC_DESCRIPTOR_LOG.debug("New descriptor: " + thisDescriptor + " from " + r.getClass().getSimpleName());
						// Matching is exact descriptor equality with the incoming response; for
						// example, with holders whose descriptors are A, B and B, and an original
						// descriptor of B, headOption picks the first B.
						return originalResponse.getDescriptor().equals(thisDescriptor);
					})
					.headOption();
			// A matched holder with an empty response list counts as no match, so the original
			// response is kept.
			Option<Response> latestMatchingResponse = latestMatchingResponseHolder.map(ResponseHolder::getResponses).flatMap(resps -> Option.ofOptional(Optionals.headOrEmpty(resps)));
			return API.Tuple(latestAlbum, latestMatchingResponse.getOrElse(originalResponse));
		});
	}
	
	/**
	 * Runs synchronously inside map on the thread that emits the response; an exception thrown by
	 * the executor becomes an error of the flowable.
	 */
	public static FlowableTransformer<Response, Execution> execResponse(Platform platform) {
		return f -> f.map(response -> platform.getClient().getPolicyExecutor().executeResponse(response, platform));
	}
	
	/**
	 * Transformers that record response executions, and assessments with unexecuted automatic
	 * fixes, as activities in an ActivityStream.
	 */
	public static class Activity {
		
		private static final Logger LOG = Logger.getLogger(Activity.class);
		
		/**
		 * Drops the activity builder once the steps that need it are done.
		 */
		private static <T1, T2, T3> Tuple2<T1, T2> reduceToTuple2(Tuple3<T1, T2, T3> t3) {
			return API.Tuple(t3._1, t3._2);
		}
		
		/**
		 * Runs the operation with activity logging around it, without a compliance execution.
		 */
		public static <I1> FlowableTransformer<Tuple2<I1, Response>, Execution>
		surroundExecutionWithLogging(
				ActivityStream as,
				ActivitySource activitySource,
				FlowableTransformer<Tuple2<I1, Response>, Execution> operation,
				Collection<ComplianceAssessmentSource> sources
		) {
			// Adapts an operation that yields only an Execution to the shared internal form by
			// pairing each result with Optional.empty(); dropCompExec removes it again after
			// logging.
			FlowableTransformer<Tuple2<I1, Response>, Tuple2<Execution, Optional<ComplianceExecution<ComplianceContainer>>>> runOpWithNoCompExec =
				f -> f.compose(operation).map(exec -> API.Tuple((Execution) exec, Optional.empty()));
			FlowableTransformer<Tuple2<Execution, Optional<ComplianceExecution<ComplianceContainer>>>, Execution> dropCompExec = f -> f.map(pair -> pair._1);
			return f -> 
				f.compose(surroundExecutionWithLoggingInternal(as, activitySource, runOpWithNoCompExec, sources))
					.compose(dropCompExec);
		}
		
		public static <I1, O1> FlowableTransformer<Tuple2<I1, Response>, Tuple2<Execution, O1>>
		surroundExecutionAndReassessmentWithLogging(
				ActivityStream as,
				ActivitySource activitySource,
				FlowableTransformer<Tuple2<I1, Response>, Tuple2<Execution, O1>> operation,
				Collection<ComplianceAssessmentSource> sources
		) {
			// Wraps each result in Optional.of so the shared internal path can carry it, which is
			// why the get() below always finds a value; a null result would already fail at
			// Optional.of.
			FlowableTransformer<Tuple2<I1, Response>, Tuple2<Execution, Optional<O1>>> runOpAndPopulateCompExec =
				f -> f.compose(operation).map(pair -> pair.map2(ce -> Optional.of(ce)));
			return f -> 
				f.compose(surroundExecutionWithLoggingInternal(as, activitySource, runOpAndPopulateCompExec, sources))
					.map(pair -> pair.map2(ce -> ce.get()));
		}
		
		private static <I1, O1> FlowableTransformer<Tuple2<I1, Response>, Tuple2<Execution, Optional<O1>>>
		surroundExecutionWithLoggingInternal(
				ActivityStream as,
				ActivitySource activitySource,
				FlowableTransformer<Tuple2<I1, Response>, Tuple2<Execution, Optional<O1>>> operation,
				Collection<ComplianceAssessmentSource> sources
		) {
			// For each input, a fresh builder is appended, preExecute commits the starting
			// activity, the operation runs on the original (I1, Response) pair, the builder is
			// re-attached to each result, and postExecute updates that same activity. A
			// concurrency of 1 keeps one execution in flight at a time.
			return f -> f.flatMap(input -> {
				Tuple2<I1, Response> t = (Tuple2<I1, Response>) input;
				return (Publisher<Tuple2<Execution, Optional<O1>>>) t.apply((album, response) -> {
					return 
					Flowable.just(t.append(createActivityBuilder(response)))
					.compose(preExecute(as, activitySource))
					.flatMap(tuple -> {
						// The outer tuple stays in scope so the builder that preExecute updated
						// can be appended to every result of the operation.
						Tuple3<I1, Response, ResponseExecutionActivityBuilderImpl> outer = (Tuple3<I1, Response, ResponseExecutionActivityBuilderImpl>) tuple;
						return Flowable.just(outer)
							.map(Activity::reduceToTuple2)
							.compose(operation)
							.map(t2 -> t2.append(outer._3));
					}).compose(postExecute(as, response, sources))
					.map(Activity::reduceToTuple2);
				});
			}
				, false, 1, 1);
		}
		
		private static <I1> FlowableTransformer<Tuple3<I1, Response, ResponseExecutionActivityBuilderImpl>, Tuple3<I1, Response, ResponseExecutionActivityBuilderImpl>>
		preExecute(
				ActivityStream as,
				ActivitySource activitySource
		) {
			// API.unchecked lets checked exceptions from the activity calls escape the lambda, so
			// a failed commit errors the flowable.
			return f -> 
				f.map(tuple -> tuple.map(API.unchecked((albumArg, responseArg, builderArg) -> {
					Response response = responseArg;
				// Sets the same title as createActivityBuilder and adds the source; a response
				// titled "Rename Track" gives "Executing rename Track".
				ResponseExecutionActivityBuilderImpl activityBuilder = (ResponseExecutionActivityBuilderImpl) builderArg;
					// update activity title and source
					activityBuilder = (ResponseExecutionActivityBuilderImpl) ((ResponseExecutionActivityBuilderImpl) activityBuilder
						.withTitle("Executing " + responseTitleForActivity(response)))
						.from(activitySource);
					// log
					LOG.info("Executing: [" + response.getDescriptor() + "] " + response.toString());
					// persist
					ResponseExecutionActivityDao<ResponseExecutionActivity, ?> activityDao = ActivityDaos.newResponseExecutionActivityDaoWithBuilder(as, activityBuilder);
					// The commit happens before the operation runs, so the activity exists even if
					// execution later fails.
					activityDao.commit();
					// The updated builder is returned because postExecute builds a DAO from it to
					// find the committed activity.
					return API.Tuple(albumArg, response, activityBuilder);
				}))
			);		
		}
		
		private static String responseTitleForActivity(Response response) {
			// uncapitalize lowers only the first character, for example "Rename Track" becomes
			// "rename Track".
			return StringUtils.uncapitalize(response.getTitle());
		}
		
		private static <O1> FlowableTransformer<Tuple3<Execution, Optional<O1>, ResponseExecutionActivityBuilderImpl>, Tuple3<Execution, Optional<O1>, ResponseExecutionActivityBuilderImpl>>
		postExecute(
				ActivityStream as,
				Response response,
				Collection<ComplianceAssessmentSource> sources
		) {
			// doOnNext performs side effects only; the tuple is emitted unchanged and the lambda's
			// return value is discarded.
			return f -> 
				f
				.doOnNext(input -> {
					Tuple3<Execution, Optional<O1>, ResponseExecutionActivityBuilderImpl> t = (Tuple3<Execution, Optional<O1>, ResponseExecutionActivityBuilderImpl>) input;
					
					t.apply(API.unchecked((executionArg, compExecArg, builderArg) -> {
						Execution execute = executionArg;
						ResponseExecutionActivityBuilderImpl activityBuilder = builderArg;
						String responseTitleForActivity = responseTitleForActivity(response);
						// update the activity based on the execution
						ResponseExecutionActivityDao<ResponseExecutionActivity, ?> activityDao = ActivityDaos.newResponseExecutionActivityDaoWithBuilder(as, activityBuilder);
						// The id comes from a DAO built on the builder committed in preExecute,
						// and the stored activity is re-read by that id, so the updates start from
						// its persisted state.
						ResponseExecutionActivity currentActivity = (ResponseExecutionActivity) as.getActivityForId(activityDao.getActivity().getId());
						ResponseExecutionActivityDaoImpl<ResponseExecutionActivity, ResponseExecutionActivityBuilderImpl> updatedActivityDao =
							ActivityDaos.newResponseExecutionActivityDao(as, currentActivity);
						
						// update fields as per upstream data
						updatedActivityDao = (ResponseExecutionActivityDaoImpl<ResponseExecutionActivity, ResponseExecutionActivityBuilderImpl>) updatedActivityDao.setTitle("Executed " + responseTitleForActivity);
						updatedActivityDao = updatedActivityDao.setCost(execute.getCost());
						updatedActivityDao = updatedActivityDao.setSources(sources); 
						// Only the first updated album, if any, is written to the activity; an
						// empty Optional gives a loop that runs zero times.
						Optional<Album> optHeadUpdatedAlbum = Optionals.headOrEmpty(execute.anyUpdate().getLatestAlbums());
						for (Album head : Optionals.toCollection(optHeadUpdatedAlbum)) {
							updatedActivityDao = updatedActivityDao.updateAlbumInfo(head);
						}
						updatedActivityDao = updatedActivityDao.setExecutionState(execute.getState());
						
						// commit the updated activity
						updatedActivityDao = Activities.commitQuietly(updatedActivityDao);
						
						// log
						LOG.info("Executed: [" + response.getDescriptor() + "] " + responseTitleForActivity);
						return t;
					}));
				});
		}
		
		/**
		 * Logs an activity when the re-assessed album is non-compliant although automatic fixes were available and not run.
		 */
		public static <O1 extends ComplianceExecution<ComplianceContainer>> FlowableTransformer<Tuple3<Album, Execution, Optional<O1>>, Tuple3<Album, Execution, Optional<O1>>>
		logAutomatableFixesNotExecuted(
				Platform p,
				Collection<ComplianceAssessmentSource> sources
		) {
			// Each triple passes through unchanged whether or not an activity is written.
			return f -> 
				f.doOnNext(input -> {
					Tuple3<Album, Execution, Optional<O1>> t = (Tuple3<Album, Execution, Optional<O1>>) input;
					
					t.apply(API.unchecked((albumArg, executionArg, compExecArg) -> {
						Album album = albumArg;
						java.util.Optional<O1> compExec = (Optional<O1>) compExecArg;
						// Writes one parent text activity with two child messages when
						// automatedFixesNotRun holds for the album and its optional compliance
						// execution.
						if (ComplianceExecutionPredicates.automatedFixesNotRun(p.getClient(), album, compExec)) {
							TextActivityBuilder textActivityBuilder = ActivityBuilders.textActivity(AlbumActivitySource.of(album), "Assessment completed with unexecuted fixes");
							ActivityDao<?, ?> activityDao = ActivityDaos.newActivityDao(p.getClient().getActivityStream(), textActivityBuilder);
							String autoFixesNotRunAfterManualFixIntroMsg = "After completing a manual fix and re-assessing the album, " + album.getName() + " was found to be non-compliant even though there were automatic fixes available for the rule. ";
							// parent() hands back the parent DAO after each child is added, so the
							// second child and the commit are applied to the parent.
							activityDao = activityDao
								.newChildActivity(ActivityBuilders.textActivity(autoFixesNotRunAfterManualFixIntroMsg))
								.parent();
							String autoFixesNotRunAfterManualFixExplMsg = "Automatic fixes are only run as part of a wider album scan, not after manual fixes are run. This is to avoid surprise at downstream changes occurring as a result of the fix, for example changing of file paths when a track name is changed.";
							activityDao = activityDao
								.newChildActivity(ActivityBuilders.textActivity(autoFixesNotRunAfterManualFixExplMsg))
								.parent();
							activityDao = Activities.commitQuietlyWildcard(activityDao);
						}
						return t;
					}));
				});
		}
		
		/**
		 * preExecute sets this same title again when it adds the activity source.
		 */
		private static ResponseExecutionActivityBuilderImpl createActivityBuilder(Response r) {
			return ActivityBuilders.responseExecutionTextActivity("Executing " + responseTitleForActivity(r));
		}
		
	}
	
}
