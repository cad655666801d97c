/*
 * Base for response providers built around one album's cover-art assessment. It holds that
 * assessment and a collection of images already judged compliant. Subclasses get the album,
 * constraints, size constraints, web lookup strategy and storage installer through protected
 * getters that read the assessment on each call. Subclasses must implement createReapplyResponse,
 * which addReapplyExtantArtResponse uses to offer the first compliant image again.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessmentImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public abstract class AbstractResponseProvider implements ResponseProvider
{
    /**
     * Matches any string ending in the fragment "#coverart", whatever precedes it.
     */
    public static final String DONT_USE_URL_FOR_ALTERNATIVES_REGEX = "^.*#coverart$";
    
    private static final Logger LOG = Logger.getLogger(AbstractResponseProvider.class);
    
    /**
     * Images found compliant for this album; an empty collection means there is nothing to reapply
     * and hasAnyCompliantArt returns false.
     */
    private final Collection<ImageInfo> extantCompliantArt;
    private final AlbumCoverArtAssessment albumAssessment;

    public AbstractResponseProvider(Collection<ImageInfo> extantCompliantArt, AlbumCoverArtAssessment albumAssessment) {
        this.extantCompliantArt = extantCompliantArt;
        this.albumAssessment = albumAssessment;
    }
    
    /**
     * Returns at most one response, built from the first element the collection's iterator yields,
     * so for unordered collections which image is chosen depends on that collection's iteration
     * order.
     */
    protected Collection<Response> addReapplyExtantArtResponse() {
        if (!extantCompliantArt.isEmpty())
        {
            try {
                return Collections.singleton(createReapplyResponse(extantCompliantArt.iterator().next()));    
            } catch (NoSuchElementException e) {
                LOG.debug(new StringBuilder("Couldn't find a non embedded URL in extantCompliantArt: ").append(extantCompliantArt).toString());
            }
        } 
        return Collections.emptyList();
    }

    protected abstract Response createReapplyResponse(ImageInfo extantCompliant);

    protected AlbumCoverArtAssessment getAlbumAssessment()
    {
        return albumAssessment;
    }

    protected boolean hasAnyCompliantArt() 
    {
        return !extantCompliantArt.isEmpty();
    }

    protected StorageStrategyInstaller getAllArtInstaller() 
    {
        return albumAssessment.getStorageStrategyInstaller();
    }

    protected Album getAlbum()
    {
        return albumAssessment.getAlbum();
    }

    protected WebCoverArtLookupStrategy getWebLookupStrategy() 
    {
        // Calls get() on the assessment's lookup holder on every call and casts the result, so a
        // value of another type fails with ClassCastException here.
        return (WebCoverArtLookupStrategy)albumAssessment.getWebLookupStrategy().get();
    }

    protected CoverArtConstraints[] getConstraints()
    {
        return AlbumCoverArtAssessmentImpl.getConstraintsAsArray(albumAssessment);
    }
    
    protected CoverArtSizeConstraints getSizeConstraints() {
        // Casts the generic constraints held by the assessment; they must be size constraints or
        // this throws ClassCastException.
        return (CoverArtSizeConstraints) albumAssessment.getSizeConstraints().getConstraints();
    }

    public Collection<? extends CoverArtAssessment> getChildrenAssessments()
    {
        return albumAssessment.getChildren();
    }

}
