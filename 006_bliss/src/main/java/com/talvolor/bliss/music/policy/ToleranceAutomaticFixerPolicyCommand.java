/*
 * Brings an album toward compliance by repeatedly assessing it and running automatic responses
 * whose probability is at or above a tolerance. execute assesses once and returns a free result if
 * the album is already compliant. Otherwise it loops: take the first eligible response, execute
 * it, carry the updated album forward, reassess, and pick the next response. The loop stops when
 * the album complies, when no eligible response remains, or after MAX_RESPONSE_ITERATIONS rounds.
 * Descriptions of executed responses are tracked so that none is run twice within one call.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.log4j.Logger;

/*
 * Responds with auto fixes whose probability is at or above a certain tolerance.
 */
public class ToleranceAutomaticFixerPolicyCommand<T extends Compliance> implements PolicyCommand {

	/**
	 * Upper bound on the number of responses executed in one execute call, which ends runs that
	 * never reach compliance.
	 */
	public static final int MAX_RESPONSE_ITERATIONS = 30;
	
	
	private static final Logger LOG = Logger.getLogger(ToleranceAutomaticFixerPolicyCommand.class);
	
	
	private final double tolerance;
	private final Assessor<T> assessor;
	private final Platform platform;
	
	
	private ToleranceAutomaticFixerPolicyCommand(final Platform platform, final Assessor<T> assessor, final double tolerance) {
		this.platform = platform;
		this.assessor = assessor;
		this.tolerance = tolerance;
	}

	@Override
	public ComplianceExecution<T> execute(final Album album, final Activity activity) {	
		Album latestAlbum = album;
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("Assessing: "+ album);
		}
		T assessment = assessor.assess(latestAlbum, activity);

		if(LOG.isDebugEnabled()) {
			LOG.debug("First assessment: "+ assessment);
		}
		
		if(ComplianceUtils.isCompliant(assessment)) {
			// Already compliant at the start.
			return ComplianceExecutions.free(assessment);
		}
		
		boolean conformNeeded = true;
		int overallCost = 0;
		int counter = 0;

		// Set to record descriptions/things that we've already executed.
		// If we executed a given response several times then we're probably in a loop.
		Set<String> executedDescriptions = Sets.newHashSet();
				
		// Only the head of the filtered view is used, so responses earlier in the holders' order
		// win.
		Option<? extends Response> executableResponse = Options.headOrNone(findAutomaticResponsesGroupedByType(assessment, executedDescriptions));
		
		while(counter < MAX_RESPONSE_ITERATIONS && conformNeeded && executableResponse.populated()) {
			
			final Response nextAutoResponse = executableResponse.get();
			if(LOG.isDebugEnabled()) {
				LOG.debug("Executing "+ nextAutoResponse);
			}
			Execution execution = nextAutoResponse.execute(activity, platform);
			// Recorded after executing, so a response with the same description, from this
			// assessment or any later one, is never picked again in this call.
			executedDescriptions.add(nextAutoResponse.getDescription());
			int latestCost = execution.getCost();
			
			// Reinforce with the latest album or the existing album, so we don't lose data if the operation fails
			latestAlbum = execution.anyUpdate().getLatestAlbum().getOrElse(latestAlbum);
			
			assessment = assessor.assess(latestAlbum, activity);
			if(LOG.isDebugEnabled()) {
				LOG.debug("Latest assessment: "+ assessment);
			}
			
			executableResponse = Options.headOrNone(findAutomaticResponsesGroupedByType(assessment, executedDescriptions));
			
			conformNeeded = !ComplianceUtils.isCompliant(assessment);
	
			// Only the cost of the step that makes the album compliant is added. For example,
			// steps costing 3, 4 and 5, where the third reaches compliance, give an overall cost
			// of 5. A run that never complies costs 0.
			overallCost += conformNeeded ? 0: latestCost;
			counter++;
		}

		// Fires whenever all 30 iterations ran, whatever the final assessment was.
		if(counter >= MAX_RESPONSE_ITERATIONS) {
			LOG.warn("Hit maximum response iterations, so gave up, for "+ album);
		}
		
		// Returns the last assessment and the last known album, which is the input album if no
		// execution produced an update.
		return ComplianceExecutions.itllCostYa(assessment, overallCost, latestAlbum);
	}

	/*
	 * Find the auto responses with a probability at or above the tolerance that haven't
	 * already been executed.
	 */
	private Iterable<? extends Response> findAutomaticResponsesGroupedByType(final Compliance assessment, final Set<String> alreadyExecutedDescriptions) {
		final Iterable<ResponseHolder> responses = assessment.getResponses(platform.getResponseBroker());
		final Iterable<Response> outResponses = Iterables.concat(Iterables.transform(responses, ResponseHolderFunctions.RESPONSES));
		// The filter is lazy, so the set is consulted only when the head is taken. The probability
		// test runs first, and the description check runs only for responses that pass it.
		return Iterables.filter(outResponses, 
				Predicates.<Response>and(
						new Predicate<Response>() {
							@Override
							public boolean apply(Response response) {
								if(response.getProbability() >= tolerance) {
									return true;
								};
								return false;
							}
						}, 
						new Predicate<Response>() {
							@Override
							public boolean apply(Response response) {
								return ! alreadyExecutedDescriptions.contains(response.getDescription());
							}
						}
					));
	}
	
	@Override
	public String toString() {
		return assessor +" with tolerance: "+ tolerance;
	}
	
	public static <T extends Compliance> ToleranceAutomaticFixerPolicyCommand<T> noTolerance(final Platform platform, final Assessor<T> assessor) {
		// With a tolerance of 2.0, a response passes only if its probability is at least 2.0.
		return new ToleranceAutomaticFixerPolicyCommand<T>(platform, assessor, 2.0d);
	}

	public static <T extends Compliance> ToleranceAutomaticFixerPolicyCommand<T> executeAnyResponse(final Platform platform, final Assessor<T> assessor) {
		// A tolerance of 0.0 admits every response whose probability is not negative.
		return new ToleranceAutomaticFixerPolicyCommand<T>(platform, assessor, 0.0d);
	}
	
	public static <T extends Compliance> ToleranceAutomaticFixerPolicyCommand<T> onlyDefinites(final Platform platform, final Assessor<T> assessor) {
		return new ToleranceAutomaticFixerPolicyCommand<T>(platform, assessor, 1.0d);
	}
	
	public static <T extends Compliance> ToleranceAutomaticFixerPolicyCommand<T> withScore(final Platform platform, final Assessor<T> assessor, double tolerance) {
		return new ToleranceAutomaticFixerPolicyCommand<T>(platform, assessor, tolerance);
	}	
}
