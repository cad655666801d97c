package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Policy command that will attempt to execute the response(s) where they meet
 * {@link #tolerance} and update compliance accordingly. The policy will
 * continue to execute responses until the album is compliant, none are
 * available or {@link #MAX_RESPONSE_ITERATIONS} is reached.
 */
public class ToleranceAutomaticFixerPolicyCommand<T extends Compliance<?>> implements PolicyCommand {

	/**
	 * Caps the responses run per execute call, so a run whose responses keep appearing without
	 * reaching compliance still ends.
	 */
	public static final int MAX_RESPONSE_ITERATIONS = 30;
	
	private static final Logger LOG = Logger.getLogger(ToleranceAutomaticFixerPolicyCommand.class);
	
	/**
	 * Assesses the compliance of the album before and after each executed response.
	 */
	private final Assessor<T> assessor;

	// TODO this should be in to the assessor
	private final double tolerance;


	/**
	 * Built only through the factories below; tolerance is the minimum, inclusive, probability a
	 * response needs to be run.
	 */
	private ToleranceAutomaticFixerPolicyCommand(Assessor<T> assessor, double tolerance) {
		this.assessor = assessor;
		this.tolerance = tolerance;
	}

	@Override
	public ComplianceExecution<T> execute(Album album, Platform platform, ActivityLog activityLog) {
		Album latestAlbum = album;
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Assessing: " + album);
		}
		
		AssessmentRecord<T> assessment = assessor.assess(latestAlbum, activityLog, platform);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("First assessment: " + assessment.getCompliance());
		}
		
		// An album already compliant at first assessment is returned with no response run and no
		// cost.
		if (ComplianceUtils.isCompliant(assessment.getCompliance())) {
			return ComplianceExecutions.free(assessment.getCompliance());
		}

		boolean needsConforming = true;
		
		int cost = 0;
		int counter = 0;
		
		// Responses are told apart only by description, so each description runs at most once per
		// call, even if it is offered again after a reassessment.
		Set<String> executedDescriptions = Sets.newHashSet();
		Option<? extends Response> nextResponse = Options.headOrNone(findAutomaticResponsesGroupedByType(assessment.getCompliance(), executedDescriptions, platform));

		// Stops at compliance, when no response passes the filter, or at the cap, whichever comes
		// first.
		while (counter < MAX_RESPONSE_ITERATIONS && needsConforming && nextResponse.populated()) {
			Response nextAutoResponse = nextResponse.get();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Executing " + nextAutoResponse);
			}
			Execution execution = nextAutoResponse.execute(activityLog, platform);
			
			
			
			// TODO execution should be aware of what failed and not attempt to re-run.
			// we should quote the last observed cost etc.
			executedDescriptions.add(nextAutoResponse.getDescription());
			
			int latestCost = execution.getCost();
			
			// we should quote that as a cost
			latestAlbum = execution.anyUpdate().getLatestAlbum().getOrElse(latestAlbum);
			
			// Reassess against the latest album, which stays the previous one when the execution
			// reported no album update.
			assessment = assessor.assess(latestAlbum, activityLog, platform);
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Latest assessment: " + assessment);
			}
			
			// The next candidate is chosen before compliance is checked; the loop condition
			// decides whether it actually runs.
			nextResponse = Options.headOrNone(findAutomaticResponsesGroupedByType(assessment.getCompliance(), executedDescriptions, platform));
			
			needsConforming = !ComplianceUtils.isCompliant(assessment.getCompliance());
			
			// Only the cost of the execution that brings compliance is added: costs 1, 1 and 1
			// with compliance on the third give a total of 1, and cost stays 0 if compliance is
			// never reached.
			cost += (needsConforming ? 0 : latestCost); 
			
			// TODO keep a note of how many we execute and pull cost from execution to gain actual cost. 
			counter++;
		}
		
		// The counter reaches the cap only after the thirtieth execution.
		if (counter >= MAX_RESPONSE_ITERATIONS) {
			LOG.warn("Hit maximum response iterations, so gave up, for " + album);
		} 
		
		// The compliance returned is from the last assessment and may still be non-compliant.
		return ComplianceExecutions.itllCostYa(assessment.getCompliance(), cost, latestAlbum);
	}

	/**
	 * Find responses which have a high enough probability.
	 */
	private Iterable<? extends Response> findAutomaticResponsesGroupedByType(Compliance assessment, final Set<String> alreadyExecutedDescriptions, Platform platform) {
		// Flattens every holder's responses, in holder order, and keeps those at or above
		// tolerance whose description has not run yet.
		Iterable<ResponseHolder> responses = assessment.getResponses(platform.getResponseBroker());
		return Iterables.filter(Iterables.concat(Iterables.transform(responses, ResponseHolderFunctions.RESPONSES)), 
				// TODO the tolerance needs to be done through the assessor
				Predicates.and(new Predicate<Response>() {
					@Override
					public boolean apply(Response response) {
						// Inclusive, so a probability equal to the tolerance passes.
						return response.getProbability() >= tolerance;
					}
				}, new Predicate<Response>() {
					@Override
					public boolean apply(Response response) {
						return !alreadyExecutedDescriptions.contains(response.getDescription());
					}
				}));
	}
	
	@Override
	public String toString() {
		return assessor + " with tolerance: " + tolerance;
	}

	public static <T extends Compliance<?>> ToleranceAutomaticFixerPolicyCommand<T> noTolerance(Assessor<T> assessor) {
		// With 2.0, no response of probability 1.0 or less ever passes, so only the assessment is
		// done.
		return new ToleranceAutomaticFixerPolicyCommand<T>(assessor, 2.0);
	}
	
	public static <T extends Compliance<?>> ToleranceAutomaticFixerPolicyCommand<T> executeAnyResponse(Assessor<T> assessor) {
		// Any response with a probability of 0.0 or more passes, including a delete response at
		// 0.5.
		return new ToleranceAutomaticFixerPolicyCommand<T>(assessor, 0.0);
	}
	
	public static <T extends Compliance<?>> ToleranceAutomaticFixerPolicyCommand<T> onlyDefinites(Assessor<T> assessor) {
		// Only responses with a probability of at least 1.0 run, e.g. certain(), but not
		// uncertain() at 0.9.
		return new ToleranceAutomaticFixerPolicyCommand<T>(assessor, 1.0);
	}
	
	/**
	 * Create a policy command that only executes repsonse up to or greater than the specified
	 * score.
	 * @param score score to use as filter for responses to execute
	 */
	public static <T extends Compliance<?>> ToleranceAutomaticFixerPolicyCommand<T> withScore(Assessor<T> assessor, double score) {
		// The score is inclusive: 0.5 admits a delete response at exactly 0.5.
		return new ToleranceAutomaticFixerPolicyCommand<T>(assessor, score);
	}
	
	
}
