/*
 * Base for extant-art strategies whose art is embedded in the storage nodes. It holds the policy
 * descriptor and the backup flag and leaves per-node assessment to subclasses through
 * assessFunction. Helpers read the embedded art of a node (the location of one artwork, the
 * readable artwork) and build compliance results for missing art and for a failed assessment.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkExistenceCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkMissingCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.CoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ImageLocation;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.vavr.CheckedFunction1;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Extant art save strategy for cover art embedded in the storage nodes themselves.
 */
public abstract class ExtantEmbeddedArtCoverStorageStrategy<C extends CoverArtCompliance> extends ExtantArtSaveStrategy<C>
{
    final static Logger LOG = Logger.getLogger( ExtantEmbeddedArtCoverStorageStrategy.class );

    /**
     * Chooses which pre-work createPreWork returns.
     */
    private final boolean takeBackups;

    private final PolicyDescriptor pd;

    public ExtantEmbeddedArtCoverStorageStrategy( PolicyDescriptor pd, boolean takeBackups,
                                                  Function<StorageStrategyInstaller,StorageStrategyInstaller> ssiFunc )
    {
        super( ssiFunc );

        this.pd = pd;
        this.takeBackups = takeBackups;
    }

    protected CoverArtPreWork createPreWork()
    {
        // With backups, each call builds a new MakeBackup; without, the one shared no-op is
        // returned.
        return takeBackups ? new CoverArtPreWork.MakeBackup() : CoverArtPreWork.NoopWork.INSTANCE;
    }

    protected PolicyDescriptor getPolicyDescriptor()
    {
        return pd;
    }

    /**
     * Builds the function that assesses a single storage node of the album.
     */
    protected abstract CheckedFunction1<StorageNode,C> assessFunction( Album album, Platform platform );

    /**
     * Location of any artwork embedded in the node, or an absent embedded location if it has none.
     */
    protected CoverArtLocation getLocationForSavedCoverArt( StorageNode sn ) throws IOException
    {
        try
        {
            // A null list and an empty list both give the embedded-absent location of this node;
            // otherwise the location of one artwork, and findAny does not promise which.
            return Optional.ofNullable( sn.getArtwork() )
                    .map( artworkList -> artworkList.stream()
                            .map( Artwork::getCoverArtLocation )
                            .findAny()
                            .orElseGet( () -> CoverArtLocations.embeddedAbsent( sn ) ) )
                    .orElseGet( () -> CoverArtLocations.embeddedAbsent( sn ) );
        }
        catch( UnsupportedPropertyRetrievalException e )
        {
            // A property-retrieval failure reaches callers as an IOException, with the cause kept.
            throw new IOException( "Failed to read embedded art", e );
        }
    }

    /**
     * Returns the existing art that has a non-zero size and can be read
     */
    protected List<Artwork> getExistingReadableArt( StorageNode storageNode ) throws IOException, UnsupportedPropertyRetrievalException
    {
        // Reads through getAllExistingArt, so a subclass that overrides it also changes what is
        // filtered here.
        List<Artwork> artwork = getAllExistingArt( storageNode );

        if( null == artwork )
        {
            // A null list becomes an empty list; every result is an immutable copy.
            return ImmutableList.of();
        }

        return ImmutableList.copyOf( Iterables.filter( artwork, new Predicate<Artwork>()
        {

            @Override
            public boolean apply( Artwork input )
            {
                try
                {
                    // && short-circuits, so canBeRead runs only on art with a positive size; e.g.
                    // a zero-byte image is dropped without being read.
                    return input.getSizeBytes( null ) > 0 && CoverArtUtils.canBeRead( input );
                }
                catch( CoverArtException e )
                {
                    // A CoverArtException drops only this artwork instead of failing the whole
                    // node.
                    LOG.warn( "Failed to read size of artwork in " + storageNode.getIdentifer(), e );
                }
                return false;
            }
        } ) );
    }

    protected List<Artwork> getAllExistingArt( StorageNode storageNode ) throws IOException, UnsupportedPropertyRetrievalException
    {
        return storageNode.getArtwork();
    }

    public static ArtworkMissingCompliance missingEmbeddedCompliance( StorageStrategyInstaller installer,
                                                                      StorageNode firstStorageNode )
    {
        // Only the given first node is listed as where the art is missing, however many nodes the
        // album has.
        return ArtworkMissingCompliance.builder()
                                       .description( "Missing embedded art from " + firstStorageNode.getLibraryRelativePath().getPath() )
                                       .installer( installer )
                                       .missingFrom( ImmutableList.of( ImageLocation.embeddedNoArt( firstStorageNode ) ) )
                                       .build();
    }

    static ArtworkExistenceCompliance exceptionDuringAssessmentCompliance( String msg )
    {
        // NONCOMPLIANT with no installer, described only by the caller's message.
        return ArtworkExistenceCompliance.builder()
                                         .is( ComplianceState.NONCOMPLIANT )
                                         .policyDescription( CoverArtPolicy.MISSING_DESCRIPTOR )
                                         .description( msg )
                                         .noInstaller()
                                         .build();
    }
}
