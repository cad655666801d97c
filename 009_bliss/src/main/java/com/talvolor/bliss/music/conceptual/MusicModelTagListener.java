/*
 * Turns changes to tagged albums into music-model updates, each keyed by an album/artist pair and
 * passed to a ModelUpdateWork sink. A TagUpdate holds one tagged album and its sink, and putWork()
 * hands that album to the subclass's putWork. UpdateTagUpdate sends one UpdateInferred for a pair
 * whose artist is looked up from the tag store. RemoveTagUpdate sends updates in three steps: for
 * the removed album tag, then for the artist tag when no existing track still names that artist,
 * then whatever the deletion strategy decides. The inner classes all read the musicModel and
 * taggedModel fields of the enclosing listener.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.AlbumArtistPair;
import com.talvolor.bliss.music.conceptual.model.DefaultMusicModelDeletionStrategy;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.DeleteInferred;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.ModelUpdate;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.ModelUpdateFromTagged;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.NullUpdate;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.UpdateInferred;
import com.talvolor.bliss.music.conceptual.model.TagStoreAlbumLoader;
import com.talvolor.bliss.music.conceptual.model.TagStoreFacadeData;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedListener;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

abstract class MusicModelTagListener implements TaggedListener
{
    private static final Logger LOG = Logger.getLogger( MusicModelTagListener.class );

    /**
     * Passed into every UpdateInferred and DeleteInferred built here, and shut down by shutdown().
     */
    private final WriteableMusicModel musicModel;
    /**
     * Queried both for the extant albums with a given name and artist and for the artist lookup
     * behind UpdateTagUpdate.
     */
    private final TaggedModel taggedModel;

    public MusicModelTagListener( WriteableMusicModel musicModel, TaggedModel taggedModel )
    {
        this.musicModel = musicModel;
        this.taggedModel = taggedModel;
    }
    
    /**
     * Receives each pair and update in turn; it may block, hence the InterruptedException.
     */
    interface ModelUpdateWork
    {
        void addUpdate( AlbumArtistPair aap, ModelUpdate matu ) throws InterruptedException;
    }

    /**
     * Inner rather than static, so subclasses can use musicModel, taggedModel and
     * lookupAlbumArtistPair of the enclosing listener.
     */
    abstract class TagUpdate
    {
        private final TaggedAlbum taggedAlbum;
        private final ModelUpdateWork updateWork;

        public TagUpdate( TaggedAlbum taggedAlbum, ModelUpdateWork updateWork )
        {
            this.taggedAlbum = taggedAlbum;
            this.updateWork = updateWork;
        }

        @Override
        public String toString()
        {
            return this.getClass().getSimpleName() + " for " + taggedAlbum.getName();
        }

        /**
         * Entry point: runs the subclass's putWork on the album given at construction.
         */
        protected void putWork() throws InterruptedException
        {
            putWork( taggedAlbum );
        }

        protected abstract void putWork( TaggedAlbum taggedAlbum ) throws InterruptedException;

        /**
         * Every update from the subclasses reaches the sink through here, unchanged and in the
         * order it is added.
         */
        protected void addUpdate( AlbumArtistPair aap, ModelUpdate matu ) throws InterruptedException
        {
            updateWork.addUpdate( aap, matu );
        }
    }

    protected class UpdateTagUpdate extends TagUpdate
    {
        public UpdateTagUpdate( TaggedAlbum taggedAlbum, ModelUpdateWork updateWork )
        {
            super( taggedAlbum, updateWork );
        }

        @Override
        public void putWork( TaggedAlbum taggedAlbum ) throws InterruptedException
        {
            // The pair's artist comes from artists loaded from the tag store, or "no artist" when
            // none load.
            AlbumArtistPair aap = lookupAlbumArtistPair( taggedAlbum );
            
            if( LOG.isDebugEnabled() )
            {
                LOG.debug( aap );
            }
            
            addUpdate( aap, new UpdateInferred( musicModel, taggedAlbum ) );
        }
    }

    protected class RemoveTagUpdate extends TagUpdate
    {
        public RemoveTagUpdate( TaggedAlbum taggedAlbum, ModelUpdateWork updateWork )
        {
            super( taggedAlbum, updateWork );
        }

        /**
         * handles the cases for deletions (or tag changes) for taggedAlbum
         */
        @Override
        public void putWork( TaggedAlbum taggedAlbum ) throws InterruptedException
        {
            // A null artist stops the whole removal, so no updates are sent, not even those of the
            // deletion strategy.
            TaggedArtist taggedArtist = taggedAlbum.deduceArtist();

            if( taggedArtist == null )
            {
                LOG.warn( "No artists found for " + taggedAlbum + " so not attempting a remove operation" );
                
                return;
            }
            if( LOG.isDebugEnabled() )
            {
                LOG.debug( "taggedArtist for deleted album " + taggedAlbum.getName() + ": " + taggedArtist );
            }
            
            // album tag was deleted
            sendModelUpdatesForAlbumArtist( taggedAlbum,  taggedArtist,
                                            new Function<TaggedAlbum,ModelUpdateFromTagged>()
                                            {

                                                @Override
                                                public ModelUpdateFromTagged apply( TaggedAlbum input )
                                                {
                                                    // On the album-tag step, a pair with no remaining
                                                    // tagged album gets a NullUpdate; only the
                                                    // artist-tag step below sends a DeleteInferred.
                                                    return new NullUpdate( input );
                                                }
                                            },
                                            new Function<TaggedAlbum,ModelUpdateFromTagged>()
                                            {

                                                @Override
                                                public ModelUpdateFromTagged apply( TaggedAlbum input )
                                                {
                                                    // Each tagged album still carrying this name and
                                                    // artist gets its own UpdateInferred.
                                                    return new UpdateInferred( musicModel, input );
                                                }
                                            } );
            //artist tag was deleted
            if( Iterables.all( taggedAlbum.getStorageNodes(), new Predicate<StorageNode>()
            {

                @Override
                public boolean apply( StorageNode input )
                {
                    // The artist step runs only if this is true for every node; Iterables.all is
                    // true for an album with no storage nodes, so that case also runs it.
                    try
                    {
                        // A node that no longer exists counts as still carrying the artist and so
                        // prevents the artist step.
                        if( !input.exists() )
                        {
                            return false;
                        }
                        String artist = input.getProperty( CommonTags.ARTIST );

                        // E.g. with artist "A", nodes tagged "" or "B" give true, while a single
                        // node tagged "A" makes the whole check false.
                        return artist == null || artist.length() == 0 || !artist.equals( taggedArtist.getName() );
                    }
                    catch( UnsupportedPropertyRetrievalException e )
                    {
                        LOG.error( "Failed to query track artist when checking an inferred artist has actually been deleted", e );
                    }
                    catch( IOException e )
                    {
                        LOG.error( "Failed to query track artist when checking an inferred artist has actually been deleted", e );
                    }

                    // A failed read is treated like a matching artist, so the artist step is
                    // skipped.
                    return false;
                }
            } ) )
            {
                // no existing track carries this artist any more, so send a model update to cut this taggedartist from the artist
                sendModelUpdatesForAlbumArtist( taggedAlbum, taggedArtist, new Function<TaggedAlbum,ModelUpdateFromTagged>()
                {

                    @Override
                    public ModelUpdateFromTagged apply( TaggedAlbum input )
                    {
                        // DeleteInferred is sent only when no tagged album with this name and
                        // artist remains.
                        return new DeleteInferred( musicModel, input );
                    }
                }, new Function<TaggedAlbum,ModelUpdateFromTagged>()
                {

                    @Override
                    public ModelUpdateFromTagged apply( TaggedAlbum input )
                    {
                        return new UpdateInferred( musicModel, input );
                    }
                } );
            }

            // The deletion strategy's updates are added last, after both steps above, through the
            // same sink.
            for( Map.Entry<AlbumArtistPair,ModelUpdate> update : new DefaultMusicModelDeletionStrategy( taggedAlbum, taggedArtist, taggedModel,
                                                                                                    musicModel ).decideUpdates().entrySet() )
            {
                addUpdate( update.getKey(), update.getValue() );
            }
        }

        /**
         * sends a deletion for the album/artist pair if no tagged albums with that album and artist remain,
         * otherwise an update for each tagged album that remains
         */
        private void sendModelUpdatesForAlbumArtist( TaggedAlbum taggedAlbum, TaggedArtist taggedArtist,
                                                     Function<TaggedAlbum,ModelUpdateFromTagged> modelDeletionFactory,
                                                     Function<TaggedAlbum,ModelUpdateFromTagged> modelUpdateFactory ) throws InterruptedException
        {
            Collection<TaggedAlbum> extantTaggedAlbums = retrieveExtantTaggedAlbums( taggedAlbum, taggedArtist );
            // Built from the tag names directly, unlike lookupAlbumArtistPair, which loads artists
            // through the tag store.
            AlbumArtistPair albumArtistPair = new AlbumArtistPair( taggedAlbum.getName(), taggedArtist.getName() );

            // Empty gives one deletion for the removed album; otherwise there is one update per
            // remaining album, all under the same pair.
            if( extantTaggedAlbums.isEmpty() )
            {
                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( "Album tag was deleted: " + taggedAlbum + " and will now send deletion event for " + albumArtistPair );
                }
                addUpdate( albumArtistPair, modelDeletionFactory.apply( taggedAlbum ) );
            }
            else
            {
                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( "Album tag was deleted: " + taggedAlbum + " but will now send update events for " + albumArtistPair + " because " +
                            extantTaggedAlbums + " still exist" );
                }
                for( TaggedAlbum extantAlbum : extantTaggedAlbums )
                {
                    addUpdate( albumArtistPair, modelUpdateFactory.apply( extantAlbum ) );
                }
            }
        }

        /**
         * Collected into a HashSet, so albums the mapper returns more than once (by equals) are
         * sent only once.
         */
        private Collection<TaggedAlbum> retrieveExtantTaggedAlbums( TaggedAlbum taggedAlbum, TaggedArtist taggedArtist )
                throws InterruptedException
        {
            //query by artist/album
            Collection<TaggedAlbum> extantTaggedAlbums = Sets.newHashSet();

            extantTaggedAlbums.addAll( taggedModel.getAlbumMapper().retrieveAlbums( taggedArtist, taggedAlbum.getName() ) );

            if( LOG.isDebugEnabled() )
            {
                LOG.debug( "Extant album tags for same album: " + extantTaggedAlbums );
            }

            return extantTaggedAlbums;
        }
    }

    /**
     * Multiple artists are joined into one name by Artists.artistIterableName; an empty result
     * gives "no artist" instead.
     */
    private AlbumArtistPair lookupAlbumArtistPair( TaggedAlbum taggedAlbum ) throws InterruptedException
    {
        Iterable<? extends Artist> artist = TagStoreAlbumLoader.fromTagStore( new TagStoreFacadeData( taggedModel, taggedAlbum ) ).loadArtists();
        AlbumArtistPair albumArtistPair = new AlbumArtistPair( taggedAlbum.getName(), !Iterables.isEmpty( artist ) ? Artists.artistIterableName( artist ) : "no artist" );

        return albumArtistPair;
    }

    /**
     * Only the music model is shut down; the tagged model is left as it is.
     */
    public void shutdown() throws InterruptedException
    {
        musicModel.shutdown();
    }
}
