/*
 * Album-level node of the assessment tree that stores the album, its constraint assessors, an
 * installer and a visitor alongside its child assessments. createCompliance resets the stored
 * visitor, walks the tree visiting this node first and then its children, and asks the visitor for
 * the result. Responses are collected from every child and flattened into one immutable list. Size
 * assessments are gathered by walking the direct children with a throwaway visitor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtConstraintsAssessor;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtConstraintsAssessorFunctions;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.apache.log4j.Logger;

public class AlbumCoverArtAssessmentImpl extends
		CompositeWrapperCoverArtAssessment implements AlbumCoverArtAssessment {

	private static final Logger LOG = Logger
			.getLogger(AlbumCoverArtAssessmentImpl.class);

	private final Album album;

	private final StorageStrategyInstaller installer;

	/**
	 * Shared by every createCompliance call on this instance, which resets it each time, so those
	 * calls share its state.
	 */
	private final AssessmentVisitor visitor;

	private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;

	private final CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints;

	public AlbumCoverArtAssessmentImpl(
			final Album album,
			final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
			final CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints,
			final StorageStrategyInstaller installer,
			final Collection<? extends CoverArtAssessment> childAssessments,
			final AssessmentVisitor visitor) {
		super(childAssessments);
		this.album = album;
		this.constraints = constraints;
		this.sizeConstraints = sizeConstraints;
		this.installer = installer;
		this.visitor = visitor;
		// The guard means the album-by-artist string is only built when debug logging is on.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Created assessment for "
					+ ModelUtils.getAlbumByArtistString(album)
					+ " with installer " + installer);
		}
	}

	@Override
	public void accept(final AssessmentVisitor assessmentVisitor) {
		// Unlike the base default, this node is visited before its children.
		assessmentVisitor.visit(this);
		acceptChildren(assessmentVisitor);
	}

	@Override
	public AlbumCoverArtCompliance createCompliance(final Platform platform) {
		// The order matters: reset clears the previous walk's state, accept fills the visitor, and
		// only then is the result built.
		visitor.reset();
		accept(visitor);
		return visitor.createCompliance(platform);
	}

	@Override
	public StorageStrategyInstaller getStorageStrategyInstaller() {
		return installer;
	}

	@Override
	public Album getAlbum() {
		return album;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Collection<? extends Response> getResponses(
			final AlbumCoverArtAssessment albumCoverArtAssessment,
			final HttpClientConfiguration httpConfig) {
		// Each child's responses are mapped using the album assessment passed in, not necessarily
		// this one, then concatenated and copied. The raw cast gets the nested wildcard types
		// through ImmutableList.copyOf.
		return ImmutableList.copyOf((Iterable) Iterables.concat(Collections2
				.transform(getChildren(),
						CoverArtAssessmentFunctions.responses(
								albumCoverArtAssessment, httpConfig))));
	}

	@Override
	public Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> getConstraints() {
		return constraints;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "("
				+ ModelUtils.getAlbumByArtistString(album) + ") "
				+ ", children {" + Joiner.on(",").skipNulls().join(getChildren())
				+ "}";
	}

	@Override
	public CoverArtConstraintsAssessor<CoverArtSizeConstraints> getSizeConstraints() {
		return sizeConstraints;
	}

	@Override
	public Collection<HasSizeCoverArtAssessment> getSizeAssessments() {
		// A HashSet, so equal assessments collapse into one and the order is not defined.
		final Collection<HasSizeCoverArtAssessment> sizeAssessments = Sets
				.newHashSet();
		// Only SizeCoverArtAssessment visits are overridden, and of those only the ones that are
		// also HasSizeCoverArtAssessment are kept.
		visitAssessments(new NoOpAssessmentVisitor() {

			@Override
			public void visit(final SizeCoverArtAssessment sizeAssessment) {
				if (sizeAssessment instanceof HasSizeCoverArtAssessment) {
					sizeAssessments
							.add((HasSizeCoverArtAssessment) sizeAssessment);

				}

			}

		});

		return sizeAssessments;
	}

	public static CoverArtConstraints[] getConstraintsAsArray(
			final AlbumCoverArtAssessment albumAssessment) {
		// Maps each assessor to its constraints, keeping the order of getConstraints.
		return Iterables.toArray(
				Iterables.transform(albumAssessment.getConstraints(),
						CoverArtConstraintsAssessorFunctions.CONSTRAINTS_UNTYPED),
				CoverArtConstraints.class);
	}

}
