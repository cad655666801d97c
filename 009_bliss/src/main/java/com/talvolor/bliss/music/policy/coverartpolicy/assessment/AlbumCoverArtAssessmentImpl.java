/*
 * Album-level assessment that holds the album, its constraint assessors, the storage strategy
 * installer, the child assessments and one visitor. Compliance comes from the inherited composite
 * rule: the node is compliant only when all children are. createCompliance resets the stored
 * visitor, walks this node and then its children, and asks the visitor for the result. Responses
 * and size assessments are both gathered from the children, the first by flattening each child's
 * responses and the second by a one-off visitor that keeps sized results.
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
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.apache.log4j.Logger;

public class AlbumCoverArtAssessmentImpl extends CompositeWrapperCoverArtAssessment implements AlbumCoverArtAssessment {
    private final static Logger LOG = Logger.getLogger(AlbumCoverArtAssessmentImpl.class);
    private final Album album;
    private final StorageStrategyInstaller installer;
    /**
     * Reused by every createCompliance call; this instance is not passed to getSizeAssessments.
     */
    private final AssessmentVisitor visitor;
    private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
    private final CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints;

    public AlbumCoverArtAssessmentImpl(Album album,
                                       Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
                                       CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints,
                                       StorageStrategyInstaller installer,
                                       Collection<? extends CoverArtAssessment> childAssessments,
                                       AssessmentVisitor visitor) {
        super(childAssessments);
        this.album = album;
        this.constraints = constraints;
        this.sizeConstraints = sizeConstraints;
        this.installer = installer;
        this.visitor = visitor;
        // The guard skips building the album string when debug logging is off.
        if(LOG.isDebugEnabled()){
            LOG.debug("Created assessment for "+ ModelUtils.getAlbumByArtistString(album)+" with installer "+installer);
        }
    }

    @Override
    public void accept(AssessmentVisitor visitor) {
        ((AssessmentVisitor)visitor).visit(this);
        acceptChildren(visitor);
    }

    @Override
    public AlbumCoverArtCompliance createCompliance() {
        // Resetting comes before the walk so each call starts the visitor from its reset state.
        visitor.reset();
        this.accept(visitor);
        return visitor.createCompliance();
    }

    @Override
    public StorageStrategyInstaller getStorageStrategyInstaller() {
        return installer;
    }

    @Override
    public Album getAlbum() {
        return album;
    }

    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
        // The given album assessment is forwarded to each child, not this; ImmutableList.copyOf
        // throws on a null element, so no child may yield a null response.
        return ImmutableList.copyOf(Iterables.concat(Collections2.transform(getChildren(),
                CoverArtAssessmentFunctions.responses(albumCoverArtAssessment, httpConfig))));
    }

    @Override
    public Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> getConstraints() {
        return constraints;
    }

    @Override
    public String toString() {
        // Shows the album and artist instead of the description used by the base toString.
        return new StringBuilder(getClass().getSimpleName()).append("(").append(ModelUtils.getAlbumByArtistString(album)).append(")").append(" , children {").append(Joiner.on(",").skipNulls().join(getChildren())).append("}").toString();
    }

    @Override
    public CoverArtConstraintsAssessor<CoverArtSizeConstraints> getSizeConstraints() {
        return sizeConstraints;
    }

    @Override
    public Collection<HasSizeCoverArtAssessment> getSizeAssessments() {
        // A hash set, so an assessment reached twice or equal to another is kept once.
        final Collection<HasSizeCoverArtAssessment> sizeAssessments = Sets.newHashSet();
        // Walks only the children; the visit below depends on the children passing themselves to
        // visit(SizeCoverArtAssessment).
        this.visitAssessments(new NoOpAssessmentVisitor(){
            @Override
            public void visit(SizeCoverArtAssessment sizeAssessment) {
                // Only sized results are kept; other size assessments reaching this visit are
                // ignored.
                if(sizeAssessment instanceof HasSizeCoverArtAssessment){
                    sizeAssessments.add((HasSizeCoverArtAssessment) sizeAssessment);
                }
            }
        });
        return sizeAssessments;
    }

    public static CoverArtConstraints[] getConstraintsAsArray(AlbumCoverArtAssessment albumAssessment) {
        // Maps each assessor through CONSTRAINTS_UNTYPED and keeps iteration order; works for any
        // AlbumCoverArtAssessment, not only this class.
        return Iterables.toArray(Iterables.transform(albumAssessment.getConstraints(), CoverArtConstraintsAssessorFunctions.CONSTRAINTS_UNTYPED), CoverArtConstraints.class);
    }
}
