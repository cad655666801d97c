/*
 * Base for assessments made up of an ordered array of child assessments. An instance is compliant
 * only when every child is compliant and the subclass's own isCompliantIgnoreChildren check also
 * passes. By default a visitor is passed to each child in turn and not to the node itself;
 * subclasses that want their own visit override accept. Names and descriptions are built by
 * joining those of the children with commas. Subclasses use the helpers to report which children
 * failed.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

abstract class AbstractAggregatedCoverArtAssessment extends
		DefaultCoverArtAssessment {

	/**
	 * Fixed at construction, and its order sets the order of visits, names and descriptions; the
	 * varargs constructor stores the array it is given without copying it.
	 */
	private final CoverArtAssessment[] children;

	public AbstractAggregatedCoverArtAssessment(
			final Iterable<? extends CoverArtAssessment> children) {
		// Copies the iterable into an array once, so later changes to the source do not affect
		// this node.
		this(Iterables.toArray(children, CoverArtAssessment.class));
	}

	/**
	 * Base state for subclasses' serialization proxies; it carries only the children array.
	 */
	protected static class AbstractAggregatedCoverArtAssessmentSerialisationProxy
			implements Serializable {
		protected final CoverArtAssessment[] children;

		public AbstractAggregatedCoverArtAssessmentSerialisationProxy(
				final CoverArtAssessment[] children) {
			this.children = children;
		}
	}

	public AbstractAggregatedCoverArtAssessment(
			final CoverArtAssessment... children) {
		this.children = children;
	}

	@Override
	public void accept(final AssessmentVisitor assessmentVisitor) {
		// Only the children are visited by default, not this node itself.
		acceptChildren(assessmentVisitor);
	}

	protected void acceptChildren(final AssessmentVisitor assessmentVisitor) {
		for (final CoverArtAssessment child : children) {
			child.accept(assessmentVisitor);
		}
	}

	@Override
	public String getName() {
		// Children named "a" and "b" give "a,b"; with no children the name comes from
		// getNameWithNoChildren, which defaults to the superclass name.
		return hasChildren() ? Joiner
				.on(",")
				.join(Iterables.transform(ImmutableList.copyOf(children),
						new Function<CoverArtAssessment, String>() {
							@Override
							public String apply(
									final CoverArtAssessment assessment) {
								return assessment.getName();
							}

						})) : getNameWithNoChildren();
	}

	protected String getNameWithNoChildren() {
		return super.getName();
	}

	private boolean hasChildren() {
		return children.length > 0;
	}

	@Override
	public boolean isCompliant() {
		// Returns at the first non-compliant child, so the node's own check runs only when all
		// children pass, which includes the case of no children.
		for (final CoverArtAssessment child : children) {
			if (!child.isCompliant()) {
				return false;
			}
		}
		return isCompliantIgnoreChildren();
	}

	public Collection<CoverArtAssessment> getChildren() {
		// A fixed-size list backed directly by the children array.
		return Arrays.asList(children);
	}

	/**
	 *
	 * @return whether this individual assessment is compliant, ignoring the
	 *         compliance of its children
	 */
	protected abstract boolean isCompliantIgnoreChildren();

	protected String getChildResultDescriptions() {
		final Collection<String> childDescriptions = Collections2.transform(
				getChildren(), new Function<CoverArtAssessment, String>() {
					@Override
					public String apply(final CoverArtAssessment assessment) {
						return assessment.getDescription();
					}
				});
		// Null descriptions are dropped: ["x", null, "y"] gives "x,y".
		return Joiner.on(",").skipNulls().join(childDescriptions);
	}

	protected String getUncompliantDetail() {
		final Collection<String> descriptions = Collections2.transform(
				getUncompliantChildren(),
				new Function<CoverArtAssessment, String>() {
					@Override
					public String apply(final CoverArtAssessment assessment) {
						return assessment.getDescription();
					}

				});
		// A HashSet removes repeats, so two children both described as "12KB" appear once, but the
		// order of the joined parts is not defined.
		return Joiner.on(",").skipNulls().join(Sets.newHashSet(descriptions));
	}

	/**
	 * Guava returns a live filtered view, so isCompliant is evaluated again on every iteration
	 * rather than once.
	 */
	protected Collection<CoverArtAssessment> getUncompliantChildren() {
		final Collection<CoverArtAssessment> uncompliantChildren = Collections2
				.filter(ImmutableList.copyOf(children),
						new Predicate<CoverArtAssessment>() {
							@Override
							public boolean apply(
									final CoverArtAssessment assessment) {
								return !assessment.isCompliant();
							}
						});
		return uncompliantChildren;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + getDescription()
				+ ", children {" + Joiner.on(",").skipNulls().join(getChildren()) + "}";
	}

	/**
	 * Reaches only the direct children; whether deeper levels are visited depends on each child's
	 * accept.
	 */
	protected void visitAssessments(final AssessmentVisitor visitor) {
		for (final CoverArtAssessment child : children) {
			child.accept(visitor);
		}
	}

}
