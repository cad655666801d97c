/*
 * Runs each wrapped assessor on the same album, activity log and platform, in iteration order. It
 * collects the parts of all their compliances into one list and passes that list to the combiner,
 * which builds the final compliance. The result is returned as a concluded record.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.collect.ImmutableList;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.util.List;
import java.util.function.Function;

/**
 * Runs several assessors on an album and combines the parts of all their compliances into one
 * compliance.
 */
public class AggregatedComplianceAssessor<P extends ComplianceAssessmentPart, C extends Compliance<?>> implements Assessor<C> {

	/**
	 * The parts of every assessment, in assessor order.
	 */
	public static final class Completed<P> {
		/**
		 * In assess this list is immutable, because it is built by an ImmutableList.Builder.
		 */
		public final List<P> parts;

		Completed(List<P> parts) {
			this.parts = parts;
		}
	}

	private final Iterable<? extends Assessor<Compliance<P>>> assessors;
	private final Function<Completed<P>, C> combiner;

	public AggregatedComplianceAssessor(Iterable<? extends Assessor<Compliance<P>>> assessors, Function<Completed<P>, C> combiner) {
		this.assessors = assessors;
		this.combiner = combiner;
	}

	@Override
	public AssessmentRecord<C> assess(Album album, ActivityLog activityLog, Platform platform) {
		ImmutableList.Builder<P> parts = ImmutableList.builder();
		// Assessors run one after another; if any of them throws, the loop stops and no combined
		// record is made.
		for (Assessor<Compliance<P>> assessor : assessors) {
			parts.addAll(assessor.assess(album, activityLog, platform).getCompliance().getParts());
		}
		// With no assessors, the combiner receives an empty list of parts.
		return AssessmentRecords.concluded(combiner.apply(new Completed<P>(parts.build())));
	}
}
