/*
 * Defines runnable units of work that push album changes into a WriteableMusicModel. Each update
 * records its creation time and exposes the storage nodes it concerns and their parent directory.
 * Tag-based updates hold a TaggedAlbum. When run, they convert it into an inferred or literal
 * Album before calling albumUpdated or albumDeleted; conversion failures are logged and the model
 * is not told. The other updates carry ready-built Album objects and delete them directly.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumFunctions;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ModelUpdates {

    private static final Logger LOG = Logger.getLogger(ModelUpdates.class);

    public static abstract class ModelUpdate implements Runnable {

        /**
         * Set when the object is constructed, not when it runs, so getSubmittedTimestamp reports
         * the creation time.
         */
        private long createdTimestamp = System.currentTimeMillis();

        public abstract StorageNode getParentNode();

        public abstract Collection<? extends StorageNode> getStorageNodes();

        public long getSubmittedTimestamp() {
            return createdTimestamp;
        }

        @Override
        public String toString() {
            return getAlbumToString() + " " + getClass().getSimpleName() + " at " + createdTimestamp;
        }

        protected abstract String getAlbumToString();
    }

    public static abstract class ModelUpdateFromTagged extends ModelUpdate {

        private final TaggedAlbum album;

        protected final WriteableMusicModel musicModel;

        public ModelUpdateFromTagged(final WriteableMusicModel model, final TaggedAlbum album) {
            musicModel = model;
            this.album = album;
        }


        public StorageNode getParentNode() {
            // The parent of the first storage node stands for the album's directory; an album with
            // no nodes makes next() throw.
            return this.album.getStorageNodes().iterator().next().getParent();
        }

        public Collection<StorageNode> getStorageNodes() {
            return this.album.getStorageNodes();
        }

        protected String getAlbumToString() {
            return ModelUtils.getAlbumByArtistString(this.album);
        }

        @Override
        public void run() {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Model update " + getClass().getSimpleName() + " begins: " + ModelUtils.getAlbumByArtistString(album));
            }
            // Subclasses receive the album held since construction; run adds only debug logging
            // before it.
            doModelOp(album);
        }

        protected abstract void doModelOp(TaggedAlbum album);
    }

    public static class DeleteInferred extends ModelUpdateFromTagged {
        
        public DeleteInferred(WriteableMusicModel model, TaggedAlbum album) {
            super(model, album);
        }

        @Override
        public void doModelOp(TaggedAlbum album) {
            try {
                LOG.debug("Deleting inferred: " + ModelUtils.getAlbumByArtistString(album));
                // Albums.infer rebuilds the album; a MusicModelException stops the deletion and is
                // only logged, so the caller sees no failure.
                musicModel.albumDeleted(ImmutableList.of(Albums.infer(album)));
            } catch (MusicModelException e) {
                LOG.error("Failed to create a " + Album.class.getSimpleName() + " for " + album + ". Will not inform of deletion", e);
            }
        }
    }

    public static class DeleteLiteral extends ModelUpdateFromTagged {

        public DeleteLiteral(
                final WriteableMusicModel model,
                final TaggedAlbum album) {
            super(model, album);
        }

        public void doModelOp(final TaggedAlbum album) {
            try {
                // Same as DeleteInferred, but builds the album with Albums.literal.
                musicModel.albumDeleted(ImmutableList.of(Albums.literal(album)));
            } catch (MusicModelException e) {
                LOG.error("Failed to create a " + Album.class.getSimpleName() + " for " + album + ". Will not inform of deletion", e);
            }
        }
    }
    
    /**
     * Unlike the tag-based updates, holds an Album that is already built, so run needs no
     * conversion step and has no MusicModelException to handle.
     */
    public static class DeleteMusicModelLiteral extends ModelUpdate {
        
        public final Album album;
        
        protected final WriteableMusicModel model;
        
        public DeleteMusicModelLiteral(final WriteableMusicModel model, final Album album) {
            this.model = model;
            this.album = album;
        }

        
        public StorageNode getParentNode() {
            // Applies the same first-node rule as ModelUpdateFromTagged, with the same failure on
            // an album without nodes.
            return this.album.getStorageNodes().iterator().next().getParent();
        }

        
        public Collection<? extends StorageNode> getStorageNodes() {
            return this.album.getStorageNodes();
        }

        protected String getAlbumToString() {
            return ModelUtils.getAlbumByArtistString(this.album);
        }


        
        public void run() {
            LOG.debug("Deleting literal: " + ModelUtils.getAlbumByArtistString(album));
            model.albumDeleted(ImmutableList.of(album));
        }

    }
    
    public static class DeleteMusicModelLiteralBecauseSnsDeleted extends DeleteMusicModelLiteral {

        
        public DeleteMusicModelLiteralBecauseSnsDeleted(final WriteableMusicModel model, final Album album) {
            super(model, album);
        }
        
        
        public void run() {
            // Deletes model albums matching the given one rather than the given album itself. A
            // match has the same name and artist name, holds its storage nodes, and has all of its
            // own nodes deleted. If nothing matches, nothing is deleted; each match gets its own
            // albumDeleted call.
            List<Compliancy<Album>> existingAlbumsWithSameName = model.findByName(album.getName());
            // albums with the same name and artist whose storage nodes have all been deleted
            Iterable<Compliancy<Album>> extantAlbumsWithSameNameArtistAndAllDeletedSns = Iterables.filter(existingAlbumsWithSameName,
                    Predicates.and(
                            CompliancyPredicates.albumHasArtistName(Artists.artistIterableName(album.getArtists())),
                            CompliancyPredicates.albumHasStorageNodes(ImmutableList.<StorageNode> copyOf(album.getStorageNodes())),
                            CompliancyPredicates.<Album>albumHasAllDeletedStorageNodes()));
            
            for (Compliancy<Album> compToDelete : extantAlbumsWithSameNameArtistAndAllDeletedSns) {
                model.albumDeleted(ImmutableList.of(compToDelete.getElement()));
            }
        }
    }
    
    public static class NullUpdate extends ModelUpdateFromTagged {

        public NullUpdate(final TaggedAlbum album) {
            // A NullMusicModel gives the base class a model, though doModelOp never touches it.
            super(new NullMusicModel(), album);
        }

        
        protected void doModelOp(TaggedAlbum album) {
            LOG.info("No-op");
        }
    }

    public static class UpdateInferred extends ModelUpdateFromTagged {
        
        public UpdateInferred(final WriteableMusicModel model, final TaggedAlbum album) {
            super(model, album);
            // The new Exception is never thrown; it makes the debug log carry the stack trace of
            // whoever created the update.
            LOG.debug("Created " + getClass().getSimpleName() + " for " + album, new Exception());
        }

        @Override
        protected void doModelOp(final TaggedAlbum album) {
            try {
                Album infer = Albums.infer(album);
                
                // An inferred album with no tracks is not passed to the model; a warning is logged
                // instead.
                if (infer.getTracks().isEmpty()) {
                    LOG.warn("Inferred album has no tracks: " + infer + " from tagged album: " + album);
                } else {
                    musicModel.albumUpdated(infer);
                }
            } catch (MusicModelException e) {
                LOG.error("Failed to create a " + Album.class.getSimpleName() + " for " + album + ". Will not inform of update", e);
            }
        }
    }

    public static class UpdateLiteral extends ModelUpdateFromTagged {

        public UpdateLiteral(WriteableMusicModel model, final TaggedAlbum album) {
            super(model, album);
        }

        @Override
        protected void doModelOp(final TaggedAlbum album) {
            try {
                LOG.debug("Updating literal: " + ModelUtils.getAlbumByArtistString(album));
                Album literal = Albums.literal(album);
                
                // Applies the same empty-track guard as UpdateInferred.
                if (literal.getTracks().isEmpty()) {
                    LOG.warn("Literal album has no tracks: " + literal + " from tagged album: " + album);
                } else {
                    musicModel.albumUpdated(literal);
                }
            } catch (MusicModelException e) {
                LOG.error("Failed to create a " + Album.class.getSimpleName() + " for " + album + ". Will not inform of update", e);
            }
        }
    }

    public static class GroupedDeleteAlbum extends ModelUpdate {

        /**
         * Traversed again by run, getStorageNodes and getAlbumToString, so it must support
         * repeated iteration.
         */
        private final Iterable<Album> albums;

        private final WriteableMusicModel musicModel;

        public GroupedDeleteAlbum(final WriteableMusicModel model, final Iterable<Album> albumsToDelete) {
            albums = albumsToDelete;
            musicModel = model;
        }

        public void run() {
            // All albums go to the model in one albumDeleted call.
            musicModel.albumDeleted(albums);
        }

        public StorageNode getParentNode() {
            // The albums may sit in different directories, so there is no single parent to return.
            throw new UnsupportedOperationException();
        }
        
        public Collection<? extends StorageNode> getStorageNodes() {
            // Concatenates every album's nodes into one immutable list.
            return ImmutableList.copyOf(
                Iterables.concat(Iterables.transform(albums, AlbumFunctions.STORAGE_NODES)));
        }

        protected String getAlbumToString() {
            return Joiner.on(",").join(Iterables.transform(albums, AlbumFunctions.ALBUM_BY_ARTIST_STRING));
        }
    }
}
