/*
 * Presents a collection of assessment parts as one part. Its ID joins the child IDs with "+", its
 * state is noncompliant when any child is neither compliant nor irrelevant, and its progress is
 * always completed. The text properties map each child through a small function, drop duplicates
 * with a hash set, and join what remains with commas, skipping nulls. The uncompliant variants do
 * the same over only those children whose state is exactly NONCOMPLIANT. Subclasses reach the
 * children and these helpers through the protected methods.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.google.base.OptionalPredicates;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Set;

public abstract class GroupedAssessmentPart<T extends ComplianceAssessmentPart> implements ComplianceAssessmentPart
{
	/**
	 * Kept as given, and the filtered and transformed views below read it live.
	 */
	private final Collection<? extends T> assessmentParts;

	public GroupedAssessmentPart(Collection<? extends T> assessmentParts)
	{ this.assessmentParts = assessmentParts; }
	
	/**
	 * Carries the grouped parts for a serial form; its constructor is protected, so only
	 * subclasses or this package build it.
	 */
	public static class GroupedAssessmentSerialisationProxy<T extends ComplianceAssessmentPart> implements Serializable
	{
		protected final Collection<? extends T> groupedAssessments;

		protected GroupedAssessmentSerialisationProxy(final Collection<? extends T> groupedAssessments) 
		{this.groupedAssessments = groupedAssessments;}
	}
	
	public ComplianceAssessmentIdentification getId()
	{ return ComplianceAssessmentIdentification.valueOf(Joiner.on("+").join(Iterables.transform(assessmentParts,ComplianceAssessmentFunctions.ID))); }

	public ComplianceState getState()
	{
		// An empty group, or one where each child is COMPLIANT or IRRELEVANT, counts as COMPLIANT.
		for(ComplianceAssessmentPart part : assessmentParts)
			if (!part.getState().equals(ComplianceState.COMPLIANT)&&!part.getState().equals(ComplianceState.IRRELEVANT))
				return ComplianceState.NONCOMPLIANT;
		
		return ComplianceState.COMPLIANT;
	}

	public ComplianceProgress getProgress()
	{ 
		return ComplianceProgress.COMPLETED; 
	}

	public Iterable<ResponseHolder> getResponses(ResponseBroker broker)
	{ return Iterables.concat(Iterables.transform(assessmentParts,ComplianceAssessmentPartFunctions.responses(broker))); }

	protected Collection<? extends T> getGroupedAssessmentParts()
	{ return assessmentParts; }

	
	public String getDetail() 
	{
		Collection<String> descriptions = Collections2.transform(getGroupedAssessmentParts(),AssessmentPartDetail.INSTANCE);
		// Example: details x, x and null give "x"; distinct values come in hash set order, not
		// child order.
		return Joiner.on(",").skipNulls().join(Sets.newHashSet(descriptions));
	}
	
	private static class AssessmentPartSummary implements Function<ComplianceAssessmentPart,String>
	{
		public static final Function<ComplianceAssessmentPart,String> INSTANCE = new AssessmentPartSummary();
		
		public String apply(ComplianceAssessmentPart arg0)
		{ return arg0.getSummary(); }
	}

	private static class AssessmentPartDetail implements Function<ComplianceAssessmentPart,String>
	{
		public static final Function<ComplianceAssessmentPart,String> INSTANCE = new AssessmentPartDetail();
		
		public String apply(ComplianceAssessmentPart arg0)
		{ return arg0.getDetail(); }
	}
	
	private static class AssessmentPartUncompliantDetail implements Function<ComplianceAssessmentPart,String>
	{
		public static final Function<ComplianceAssessmentPart,String> INSTANCE = new AssessmentPartUncompliantDetail();
		
		public String apply(ComplianceAssessmentPart arg0)
		{ return arg0.getUncompliantDetail(); }
	}
	
	private static class AssessmentPartName implements Function<ComplianceAssessmentPart,String>
	{
		public static final Function<ComplianceAssessmentPart,String> INSTANCE = new AssessmentPartName();
		
		public String apply(ComplianceAssessmentPart arg0)
		{ return arg0.getName(); }
	}
	
	private static class AssessmentPartSource implements Function<ComplianceAssessmentPart,MusicPolicyName>
	{
		public static final Function<ComplianceAssessmentPart,MusicPolicyName> INSTANCE = new AssessmentPartSource();
		
		public MusicPolicyName apply(ComplianceAssessmentPart arg0)
		{ return arg0.getSource(); }
	}
	
	
	public String getName() 
	{
		Collection<String> descriptions = Collections2.transform(getGroupedAssessmentParts(),AssessmentPartName.INSTANCE);
		return Joiner.on(",").skipNulls().join(Sets.newHashSet(descriptions));
	}
	
	public String getSummary() 
	{
		Collection<String> descriptions = Collections2.transform(getGroupedAssessmentParts(),AssessmentPartSummary.INSTANCE);
		return Joiner.on(",").skipNulls().join(Sets.newHashSet(descriptions));
	}
	
	public String getUncompliantDetail() 
	{
		Collection<String> descriptions = Collections2.transform(getUncompliantChildren(),AssessmentPartUncompliantDetail.INSTANCE);
		return Joiner.on(",").skipNulls().join(Sets.newHashSet(descriptions));
	}
	
	protected String getUncompliantSummary() 
	{
		Collection<String> descriptions = Collections2.transform(getUncompliantChildren(),AssessmentPartSummary.INSTANCE);
		return Joiner.on(",").skipNulls().join(Sets.newHashSet(descriptions));
	}

	protected Collection<? extends T> getUncompliantChildren() 
	{
		// Collections2.filter returns a live view, so a child whose state changes later is
		// included or dropped on the next read.
		@SuppressWarnings("unchecked")
		Collection<? extends T> uncompliantChildren = Collections2.filter(getGroupedAssessmentParts(), new Predicate<ComplianceAssessmentPart>()
		{
			public boolean apply(ComplianceAssessmentPart arg0) {
				return arg0.getState().equals(ComplianceState.NONCOMPLIANT);
			}
		});
		return uncompliantChildren;
	}

	/**
	 * Returns unique (by {@link Object#equals(Object)}) details
	 */
	protected Iterable<?> uniqueDetails()
	{
		// Unlike getDetail, these helpers return the distinct values themselves, a null included,
		// so callers decide how to join them.
		return Sets.newHashSet(describe(getGroupedAssessmentParts(),AssessmentPartDetail.INSTANCE));
	}
	
	protected Iterable<?> uniqueDetailsForUncompliantChildren() 
	{
		return Sets.newHashSet(describe(getUncompliantChildren(),AssessmentPartDetail.INSTANCE));
	}

	protected Iterable<?> uniqueSummaries()
	{
		return Sets.newHashSet(describe(getGroupedAssessmentParts(),AssessmentPartSummary.INSTANCE));
	}
	
	protected Iterable<?> uniqueSummariesForUncompliantChildren() 
	{
		return Sets.newHashSet(describe(getUncompliantChildren(),AssessmentPartSummary.INSTANCE));
	}

	protected Iterable<String> describe(Iterable<? extends ComplianceAssessmentPart> children, Function<ComplianceAssessmentPart,String> describer)
	{ return Iterables.transform(children,describer); }
	
	public MusicPolicyName getSource()
	{
		Set<MusicPolicyName> sources = Sets.newHashSet(Collections2.transform(getGroupedAssessmentParts(),AssessmentPartSource.INSTANCE));
		// Every child must name the same source: two or more distinct sources throw
		// IllegalArgumentException, and an empty group throws NoSuchElementException from next().
		if (sources.size()>1)
			throw new IllegalArgumentException("More than one music policy source");
		return sources.iterator().next();
	}
	
	/**
	 * Calls getState and getDetail, so printing reads every child.
	 */
	public String toString()
	{ return getClass().getSimpleName()+ " "+getState()+ "("+getProgress()+") "+getDetail(); }

	public Optional<URL> getThumbnail()
	{
		// Example: if the only uncompliant child has no thumbnail but a compliant one does, this
		// search is empty and the compliant child's thumbnail is returned; with no thumbnails
		// anywhere, the result is absent.
		Iterable<Optional<URL>> thumbnailsPresentInNonCompliantChildren = Iterables.filter(Iterables.transform(getUncompliantChildren(), ComplianceAssessmentPartFunctions.THUMBNAIL), OptionalPredicates.IS_PRESENT);
		if (!Iterables.isEmpty(thumbnailsPresentInNonCompliantChildren))
			return thumbnailsPresentInNonCompliantChildren.iterator().next();
	
		Iterable<Optional<URL>> thumbnailsPresentInAllChildren = Iterables.filter(Iterables.transform(getGroupedAssessmentParts(), ComplianceAssessmentPartFunctions.THUMBNAIL), OptionalPredicates.IS_PRESENT);
		if (!Iterables.isEmpty(thumbnailsPresentInAllChildren))
			return thumbnailsPresentInAllChildren.iterator().next();
		
		return Optional.absent();
	}
}
