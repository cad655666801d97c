/*
 * Base for assessment parts that bundle a group of child cover-art assessments with their
 * responses and derive the part's state, name, detail and summary from those children. State
 * becomes non-compliant as soon as any child is, progress is always completed, and text is built
 * from distinct child strings joined with commas. Serialisable subclasses swap in a
 * GroupedAssessmentSerialisationProxy that carries the same children and responses, and rebuild
 * themselves from it.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.Responses;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.google.collections.StringFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;

abstract class GroupedCoverArtAssessment<T extends CoverArtAssessment> implements ComplianceAssessmentPart {
	
	/**
	 * Kept as passed rather than copied, so a caller's later changes to that collection show
	 * through here.
	 */
	private final Collection<? extends T> groupedAssessments;
	private final List<? extends Response> responses;
	
	public GroupedCoverArtAssessment(
			Collection<? extends T> groupedAssessments,
			List<? extends Response> responses) {
		this.groupedAssessments = groupedAssessments;
		this.responses = responses;
	}

	public MusicPolicyName getSource() {
		return CoverArtPolicy.NAME;
	}
	
	/**
	 * Carries only the children and responses; subclasses extend it with a readResolve that
	 * rebuilds the concrete part.
	 */
	protected static class GroupedAssessmentSerialisationProxy<T extends CoverArtAssessment> implements Serializable {
		protected final Collection<? extends T> groupedAssessments;
		protected final List<? extends Response> responses;
		
		protected GroupedAssessmentSerialisationProxy(
				Collection<? extends T> groupedAssessments,
				List<? extends Response> responses) {
			this.groupedAssessments = groupedAssessments;
			this.responses = responses;
		}
		
	}
	
	@Override
	public ComplianceAssessmentIdentification getId() {
		// The id comes from the concrete subclass's simple name, so renaming a subclass changes
		// its id.
		return ComplianceAssessmentIdentification.valueOf(this.getClass().getSimpleName());
	}



	@Override
	public ComplianceState getState() {
		// An empty group has no failing child and so reports COMPLIANT.
		for (CoverArtAssessment child : groupedAssessments) {
			if (!child.isCompliant()) return ComplianceState.NONCOMPLIANT;
		}
		return ComplianceState.COMPLIANT;
        
	}



	public ComplianceProgress getProgress() {
		return ComplianceProgress.COMPLETED;
	}
	
	protected List<? extends Response> getOriginalResponses() {
		return this.responses;
	}

	public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
		// Grouping the responses by descriptor and converting them to holders is delegated to
		// Responses.
		return Responses.groupResponsesByDescriptorAndConvertToHolders(responses);
	}

	public String getName() {
		// Names are de-duplicated through a HashSet, so their order in the joined string is not
		// stable; null names are skipped.
		return Joiner.on(",")
                .skipNulls().join(Sets.newHashSet(Collections2.transform(getGroupedAssessments(), CHILD_NAME)));
	}

	protected Collection<? extends T> getGroupedAssessments() {
		return this.groupedAssessments;
	}

	public String getDetail() {
		final Collection<String> descriptions = Collections2.transform(getGroupedAssessments(), new Function<CoverArtAssessment, String>() {

			@Override
			public String apply(CoverArtAssessment assessment) {
				return assessment.getDescription();
			}
		});
         return joinMakeTailItemsStartLowerCase(Joiner.on(", ")
                 .skipNulls(), Sets.newHashSet(descriptions));
	}

	/**
	 * Keeps the first item as it is and lower-cases the start of every later one, so {"Alpha",
	 * "Beta"} may become "Alpha, beta". Which item comes first follows the iterable's order, which
	 * is a hash order for the sets passed here. Because a set holds at most one null, a size above
	 * one leaves at least one element after filtering nulls. With one item or none, the joiner is
	 * used directly, and skipNulls turns a lone null into an empty string.
	 */
	protected static String joinMakeTailItemsStartLowerCase(Joiner joiner,
            final Iterable<String> uniqueDescriptions) {
    	if ( Iterables.size(uniqueDescriptions) > 1) {
         	final ImmutableList<String> listOfUniqueDescriptions = ImmutableList.copyOf(Iterables.filter(uniqueDescriptions, Predicates.notNull()));
			return joiner.join(Iterables.concat(ImmutableList.of(listOfUniqueDescriptions.get(0)),
         			Lists.transform(listOfUniqueDescriptions.subList(1, listOfUniqueDescriptions.size()),
         					StringFunctions.START_LOWER_CASE)));
         } else {
         	return joiner.join(uniqueDescriptions);
         }
	}
	
	public String getUncompliantDetail() {
		final Collection<String> descriptions = Collections2.transform(getUncompliantChildren(), new Function<CoverArtAssessment, String>() {

			@Override
			public String apply(CoverArtAssessment assessment) {
				return assessment.getDescription();
			}
		});
         return joinMakeTailItemsStartLowerCase(Joiner.on(", ")
                 .skipNulls(), Sets.newHashSet(descriptions));
	}
	
	protected Collection<? extends T> getUncompliantChildren() {
		// A live filtered view that is re-evaluated on each iteration.
		final Collection<? extends T> uncompliantChildren = Collections2.filter(getGroupedAssessments(), new Predicate<CoverArtAssessment>() {

			@Override
			public boolean apply(CoverArtAssessment coverArtAssessment) {
				return !coverArtAssessment.isCompliant();
			}
		});
		return uncompliantChildren;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " "  + getState() + "(" + getProgress() + ") " + getDetail();
	}


	protected Iterable<String> uniqueDetails() {
		return Sets.newHashSet(describe(getGroupedAssessments(), CHILD_DESCRIPTION));
	}
	
	protected Iterable<String> uniqueDetailsForUncompliantChildren() {
		return Sets.newHashSet(describe(getUncompliantChildren(), CHILD_DESCRIPTION));
	}
	
	protected Iterable<String> uniqueSummaries() {
		return Sets.newHashSet(describe(getGroupedAssessments(), CHILD_SUMMARY));
	}
	
	protected Iterable<String> uniqueSummariesForUncompliantChildren() {
		return Sets.newHashSet(describe(getUncompliantChildren(), CHILD_SUMMARY));
	}
	
	private static final Function<CoverArtAssessment, String> CHILD_DESCRIPTION = new Function<CoverArtAssessment, String>() {
		@Override
		public String apply(CoverArtAssessment assessment) {
			return assessment.getDescription();
		}
	};
	
	private static final Function<CoverArtAssessment, String> CHILD_NAME = new Function<CoverArtAssessment, String>() {
		@Override
		public String apply(CoverArtAssessment assessment) {
			return assessment.getName();
		}
	};
	
	private static final Function<CoverArtAssessment, String> CHILD_SUMMARY = new Function<CoverArtAssessment, String>() {
		@Override
		public String apply(CoverArtAssessment assessment) {
			return assessment.getSummary();
		}
	};
	
	protected Iterable<String> describe(
			Iterable<? extends CoverArtAssessment> children, Function<CoverArtAssessment, String> describer) {
		return Iterables.transform(children, describer);
	}
	
	public String getSummary() {
		// A compliant group summarises all of its children; otherwise only the non-compliant
		// children's summaries appear.
		return joinMakeTailItemsStartLowerCase(Joiner.on(", ")
                .skipNulls(), getState() == ComplianceState.COMPLIANT? uniqueSummaries():uniqueSummariesForUncompliantChildren());
	}
	
	
	public Optional<URL> getThumbnail() {
		return Optional.absent();
	}
}
