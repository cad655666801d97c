/*
 * A response that, when executed, runs a fresh web lookup for an album's cover art. It takes the
 * first definite result and installs it with no user choice. The album, constraints, size
 * constraints, lookup supplier and installer are copied from the assessment at construction.
 * Serialization goes through a proxy class: writeReplace writes the proxy and readResolve rebuilds
 * the response through the private constructor. execute records progress on a child activity,
 * marking it compliant when art is found and noncompliant when it is not.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.PolicyActivityResponseType;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.UserResponseCoverArtAssist;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessmentImpl;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.util.Option;
import com.google.common.base.Supplier;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * {@link LazyChangeArtToDefiniteResponse} is a lazily executed thing that just tells the user to fetch some art,
 * chooses a result from the set of results for the user, and installs the art without any user interaction.
 */
class LazyChangeArtToDefiniteResponse extends DefaultResponse implements Serializable {

    private static final Logger LOG = Logger.getLogger(LazyChangeArtToDefiniteResponse.class);
     
    private final Album album;
    private final CoverArtConstraints[] constraints; 
    private final CoverArtSizeConstraints sizeConstraints;
    private final StorageStrategyInstaller installer;
    /**
     * Resolved with get() only inside execute, so the lookup strategy is obtained when the
     * response runs, not when it is created.
     */
    private final Supplier<WebCoverArtLookupStrategy> lookupStrategy;

    public LazyChangeArtToDefiniteResponse(AlbumCoverArtAssessment albumAssessment) {
        // Unpacks the assessment so the response holds only the parts it needs; a size-constraints
        // object of another type makes the cast throw ClassCastException.
        this(albumAssessment.getAlbum(), AlbumCoverArtAssessmentImpl.getConstraintsAsArray(albumAssessment), (CoverArtSizeConstraints) albumAssessment.getSizeConstraints().getConstraints(), albumAssessment.getWebLookupStrategy(), albumAssessment.getStorageStrategyInstaller());
    }

    private LazyChangeArtToDefiniteResponse(Album album, CoverArtConstraints[] constraints, CoverArtSizeConstraints coverArtSizeConstraints, Supplier<WebCoverArtLookupStrategy> webLookupStrategy, StorageStrategyInstaller storageStrategyInstaller) {
        this.album = album;
        this.constraints = constraints;
        this.sizeConstraints = coverArtSizeConstraints;
        this.lookupStrategy = webLookupStrategy;
        this.installer = storageStrategyInstaller;
    }
    
    /**
     * The stream receives the proxy in place of this object, so every value it holds must itself
     * be serializable or writing fails with NotSerializableException.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new LazyChangeArtToDefiniteResponseSerialisationProxy(album, constraints, sizeConstraints, lookupStrategy, installer );
    }
    
    private static final class LazyChangeArtToDefiniteResponseSerialisationProxy implements Serializable {
        private final Album album;
        private final CoverArtConstraints[] constraints;
        private final CoverArtSizeConstraints sizeConstraints;
        private final StorageStrategyInstaller installer;
        private final Supplier<WebCoverArtLookupStrategy> lookupStrategy;

        public LazyChangeArtToDefiniteResponseSerialisationProxy(Album album, CoverArtConstraints[] constraints,
                CoverArtSizeConstraints sizeConstraints,
                Supplier<WebCoverArtLookupStrategy> lookupStrategy,
                StorageStrategyInstaller installer) {
            this.album = album;
            this.constraints = constraints;
            this.sizeConstraints = sizeConstraints;
            this.lookupStrategy = lookupStrategy;
            this.installer = installer;
        }
        
        /**
         * On reading, the proxy is swapped back for a real response built through the private
         * constructor.
         */
        private Object readResolve() throws ObjectStreamException {
            return new LazyChangeArtToDefiniteResponse(album, constraints, sizeConstraints, lookupStrategy, installer);
        }
    }
    
    @Override
    public Execution execute(Activity activity, Platform platform)
    {
        Option<CoverArtResult> lookupResults = Option.none();
        // Progress for this run is reported on a child of the given activity; the parent is
        // committed before the lookup starts.
        final Activity lookupActivity = activity.newChildActivity();
        lookupActivity.setTitle("Looking up art");
        activity.commit();
        try
        {
            lookupResults = lookupStrategy.get().lookupFirstDefiniteResult(ReleaseDescriptions.justAlbum(album), constraints, sizeConstraints, null);
        }
        catch (WebCoverArtLookupException e)
        {
            // A lookup failure is logged and lookupResults stays none, which leads to the failure
            // branch below.
            LOG.warn("Error while looking up results for " + album + ". Will not be able to install new art.", e);
        }
       
        Execution execution = lookupResults.map(new Option.Function<CoverArtResult, Execution>()
        {
            @Override
            public Execution run(CoverArtResult contained)
            {   
                // Installs the found image through the stored installer, passing 1.0 as the second
                // argument and null for the platform, and reports against the child activity.
                Execution execute = new UserResponseCoverArtAssist(contained.getImageInfo(), 1.0, installer).execute(lookupActivity, null);
                Activities.completed(lookupActivity, "Found " + contained.getImageInfo().getLocation().getIdentifier(), ComplianceState.COMPLIANT);
                return execute;
            }
        }).getOrElse(failedToFindDefinite(lookupActivity));
        
        // Committed after either branch, so the child activity's final state is saved.
        lookupActivity.commit();
        
        return execution;
    }

    private Supplier<Execution> failedToFindDefinite(final Activity activity)
    {
        return new Supplier<Execution>()
        {
            @Override
            public Execution get()
            {
                Activities.completed(activity, "Failed to find any art", ComplianceState.NONCOMPLIANT);
                // The message lists the constraints with Arrays.toString, so each element's own
                // toString is what appears.
                return FailedResponseExecution.message("Failed to find any art for " + album + " with constraints " + Arrays.toString(constraints));
            }
        };
    }

    @Override
    public String getDescription()
    {
        return "Performs a fresh album art lookup for " + album.toString();
    }

    @Override
    public URL getImageLocation()
    {
        return null;
    }

    @Override
    public double getProbability()
    {
        // Always 1.0, matching the value this response passes when it installs the art.
        return 1.0;
    }

    @Override
    public URL getThumbnailLocation()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return "Lookup album art";
    }

    @Override
    public PolicyActivityResponseType getType()
    {
        return PolicyActivityResponseType.CHANGE_COVER_ART;
    }
}
