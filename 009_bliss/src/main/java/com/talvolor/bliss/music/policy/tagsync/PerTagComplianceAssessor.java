/*
 * Assesses an album's tags in two stages and collects every part into one result. The missing-tag
 * command runs first. Any tag for which it yields a noncompliant part is dropped from the per-tag
 * policy commands. The remaining commands then run in turn. If one of them reports errors, its
 * compliance is returned at once and the activity's closing title, progress and end state are not
 * set. Otherwise the collected parts form the final compliance, whose state is written to the
 * activity and committed.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.Assessor;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;

public class PerTagComplianceAssessor implements Assessor {

	/**
	 * Copied into an immutable multimap, so the per-tag commands stay fixed for the life of the
	 * assessor.
	 */
	private final Multimap<Tag, PolicyCommand> perTagPolicies;

	private final MissingTagSyncCommand missingTagCommand;

	public PerTagComplianceAssessor(
			Multimap<Tag, ? extends PolicyCommand> perTagPolicies,
			MissingTagSyncCommand missingTagCommand) {
		this.missingTagCommand = missingTagCommand;
		this.perTagPolicies = ImmutableMultimap
				.<Tag, PolicyCommand> copyOf(perTagPolicies);
	}

	@Override
	public Compliance assess(Album album, Activity activity) {
		activity.setTitle("Checking tags for "
				+ ModelUtils.getAlbumByArtistString(album));
		activity.commit();
		ComplianceExecution missingTagCompliance = this.missingTagCommand
				.execute(album, activity);

		Collection<ComplianceAssessmentPart> completed = Lists.newArrayList();
		// A fresh mutable copy for each call, so the removals below leave the shared map
		// unchanged.
		Multimap<Tag, PolicyCommand> furtherComplianceChecks = ArrayListMultimap
				.create(perTagPolicies);

		for (TagComplianceAssessmentPart tagComplianceAssessmentPart : missingTagCompliance
				.getCompliance().getParts()) {
			for (Tag tag : tagComplianceAssessmentPart.getTags()) {
				Collection<TagComplianceAssessmentPart> tagCompliance = tagComplianceAssessmentPart
						.find(tag);
				for (TagComplianceAssessmentPart tagComplianceAssessmentPart2 : tagCompliance) {
					completed.add(tagComplianceAssessmentPart2);
					if (tagComplianceAssessmentPart2.getState().equals(
							ComplianceState.NONCOMPLIANT)) {
						// Removes every command for this tag as soon as any of its parts is
						// noncompliant, so those policies are not run for this album.
						furtherComplianceChecks.removeAll(tag);
					}
				}
			}

		}
		
		// Only the commands left after the removals remain in this view. Their order follows the
		// copied multimap.
		Collection<PolicyCommand> values = furtherComplianceChecks.values();
		for (PolicyCommand policyCommand : values) {
			ComplianceExecution execution = policyCommand.execute(album, activity);
			Compliance compliance = execution.getCompliance();
			if (!compliance.getErrors().isEmpty()) {
				return compliance;
			} else {
				completed.addAll(compliance.getParts());
			}
		}

		TagComplianceFromParts tagCompliance = new TagComplianceFromParts(
				album.getName(), completed);
		activity.setTitle("Tags were "
				+ tagCompliance.getState().toString().toLowerCase());
		activity.setProgress(ComplianceProgress.COMPLETED);
		activity.setEndState(tagCompliance.getState());
		activity.commit();
		return tagCompliance;
	}
}
