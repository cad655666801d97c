/*
 * Follows compliance changes for one album by finding the album again in the writeable music model
 * on every callback, keyed by the artist and album names captured at construction. newCompliance
 * records the new execution against the current album and locks notifications while the compliance
 * is still pending. It then registers itself on the new compliance so it keeps following later
 * ones. requiredReenforcement resubmits the current album to the model's listeners. Equality and
 * hash code depend only on the name key, so two listeners for the same album compare equal.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class AlbumComplianceUpdateListenerImpl
        implements ComplianceUpdateListener 
{
    private static final Logger LOG = Logger
            .getLogger(AlbumComplianceUpdateListenerImpl.class);

    /**
     * A name key rather than an album reference, so each lookup finds whichever album currently
     * has these artist and album names.
     */
    private final AlbumArtistPair albumId;
    private WriteableMusicModel mm;
    
    public AlbumComplianceUpdateListenerImpl(final WriteableMusicModel model, final Album album)
    {
        mm = model;
        this.albumId = AlbumArtistPair.forAlbum(album);
    }

    @Override
    public void newCompliance(final ComplianceExecution execution)
    {
        // Does nothing when the album can no longer be found, because lookupAlbum then returns an
        // empty option.
        lookupAlbum().forEach(new ParameterisedRunnable<Album>()
        {
            @Override
            public void run(final Album album)
            {
                mm.updateAlbumCompliancyIfItStillExists(album, execution);
                // Only locks here; unlocking goes through unlockNotifications, which this class
                // never calls itself.
                if (execution.getCompliance().getProgress()
                        .equals(ComplianceProgress.PENDING)) 
                {
                    lockNotifications(album);
                }
                // Registering again on the new compliance keeps the chain going, so the next
                // compliance change reaches this listener too.
                execution.getCompliance().addListener(
                        AlbumComplianceUpdateListenerImpl.this);
            }
        });
    }

    @Override
    public void requiredReenforcement()
    {
        lookupAlbum().forEach(new ParameterisedRunnable<Album>()
        {
            @Override
            public void run(final Album param)
            {
                try
                {
                    mm.submitToListeners(param);
                } 
                catch (final MusicModelException e)
                {
                    LOG.error(
                            new StringBuilder("Failed to submit ")
                                    .append(ModelUtils.getAlbumByArtistString(param))
                                    .append(" to listeners").toString(), e);
                }
            }
        });

    }

    private Option<Album> lookupAlbum()
    {
        // A negative id means the model has no album with these names; a warning is logged and an
        // empty option returned.
        final long idForArtistAlbum = this.mm.getIdForArtistAlbum(
                this.albumId.getArtistName(), this.albumId.getAlbumName());

        if (idForArtistAlbum < 0L)
        {
            LOG.warn(
                    new StringBuilder("Couldn't find album ").append(albumId)
                            .append(" anymore").toString());
            return Option.none();
        }

        // The element of the stored compliance is taken as the latest version of the album.
        final Album latestAlbum = this.mm.getCompliancy(idForArtistAlbum)
                .getElement();

        if (LOG.isDebugEnabled())
        {
            LOG.debug(
                    new StringBuilder("Re-looked up album '").append(albumId.toString())
                            .append(" and got '").append(latestAlbum).toString());
        }

        return Option.some(latestAlbum);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof AlbumComplianceUpdateListenerImpl))
        {
            return false;
        }

        AlbumComplianceUpdateListenerImpl compare = (AlbumComplianceUpdateListenerImpl) obj;
        return new EqualsBuilder().append(this.albumId, compare.albumId).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(this.albumId).toHashCode();
    }

    @Override
    public void lockNotifications(final Album album)
    {
        mm.lockNotifications(album);
    }

    @Override
    public void unlockNotifications(final Album album)
    {
        mm.unlockNotifications(album);
    }    
}
