/*
 * Keeps the tag index and the writeable music model in step with storage-node changes from tag
 * edits, track moves, album moves and externally reported updates. Each kind of change is wrapped
 * in a callable, and every one of them ends in updateAndDeleteFromTagIndex. That method stores and
 * deletes the nodes in the tag index, turns the index's StorageNodeUpdates into tagged updates and
 * deletions, sends album deletions to the music model, and returns the updated and
 * possibly-updated albums. updateTagIndexAndMusicModelFromStorageNodes then picks one album from
 * those and writes it to the music model. The two move callables lock notification-bus updates for
 * their source and target nodes around the work, and release the locks in finally.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.AlbumUpdates;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.ExecutionPredicates;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.ListeningUnsupportedMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.StorageNodeUpdateToTaggedTransformer;
import com.talvolor.bliss.music.tagged.query.QueryForTagged;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicates;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PlatformAlbumMapperImpl extends ChangeOnlyAlbumMapper { 

    static final Logger LOG = Logger.getLogger(PlatformAlbumMapperImpl.class);

    /**
     * Tag-change callable: the superclass rewrites the album's storage nodes, and this subclass
     * then pushes the result through the tag index and music model.
     */
    class UpdateAllStorageNodesAlbumChangedThenUpdateMMCallable extends UpdateAllStorageNodesAlbumChangedCallable {
        public UpdateAllStorageNodesAlbumChangedThenUpdateMMCallable(Album album,
                StorageNodeUpdater storageNodeUpdater) {
            super(album, storageNodeUpdater);
        }

        @Override
        public AlbumUpdate call() throws Exception {
            StorageNodeChanges updatedOrDeletedSns = updateStorageNodes();
            // Only the updated nodes are passed on, with empty deletion and movement lists. The
            // edited album is the fallback when no album comes out of the tag index.
            return updateTagIndexAndMusicModelFromStorageNodes(Option.some(album), updatedOrDeletedSns.updated, Collections.<StorageNode>emptyList(), Collections.<StorageNodeMovement>emptyList());
        }
    }

    private final TagIndex tagIndex;
    private final WriteableMusicModel musicModel;
    /**
     * Built over the same tag index in the constructor. It backs the tagged queries, the update
     * transformer and the deletion strategy.
     */
    private final ListeningUnsupportedMusicModel taggedMusicModel;
    /**
     * Its updates are locked for source and target nodes while a track or album move runs.
     */
    private final StorageNotificationBus storageNotificationBus;
    
    public PlatformAlbumMapperImpl(TagIndex tagIndex, WriteableMusicModel musicModel, StorageNotificationBus storageNotificationBus) {
        this.tagIndex = tagIndex;
        this.musicModel = musicModel;
        this.taggedMusicModel = new ListeningUnsupportedMusicModel(tagIndex);
        this.storageNotificationBus = storageNotificationBus;
    }

    /**
     * Applies the node changes to the tag index, then chooses one album: the first of the updated
     * albums, else the first possibly-updated one. That album is written to the music model and
     * read back from it by artist name and album name, so the result is the model's stored copy.
     * Albums after the first are not written here. With no album from the index, the fallbacks
     * below are tried, and NullAlbumUpdate comes back when all of them are empty.
     */
    private AlbumUpdate updateTagIndexAndMusicModelFromStorageNodes(final Option<Album> defaultAlbum, final Collection<? extends StorageNode> updatedStorageNodes, final Collection<? extends StorageNode> deletedStorageNodes, final Iterable<StorageNodeMovement> moved) throws MusicModelException {
        final Tuple<Iterable<Album>, Iterable<Album>> updatedAndDeleted = updateAndDeleteFromTagIndex(updatedStorageNodes, deletedStorageNodes, moved);
        final Iterable<Album> updated = updatedAndDeleted.a;
        final Iterable<Album> deleted = updatedAndDeleted.b;

        // Example: if updated is empty and the possibly-updated list holds album X, then X is
        // written and returned.
        Option<Album> album = Options.headOrNone(Iterables.concat(updated, deleted)).map(new Option.Function<Album, Option<Album>>() {
            @Override
            public Option<Album> run(Album contained) {
                // An album with no tracks is only logged; it is still written to the model.
                if (contained.getTracks().isEmpty()) {
                    LOG.warn("Chosen updated album has no tracks: " + contained + " chosen from updated: " + Joiner.on(",").join(updated) + " and deleted: " + Joiner.on(",").join(deleted));
                }
                try {
                    musicModel.updateAlbum(contained);
                    return Option.some(musicModel.getCompliancy(musicModel.getIdForArtistAlbum(Artists.artistIterableName(contained.getArtists()), contained.getName())).getElement());
                } catch (MusicModelException e) {
                    // MusicModelException is rethrown unchecked, so it leaves this method as a
                    // RuntimeException.
                    throw new RuntimeException("Failed to update changed album: " + ModelUtils.getAlbumByArtistString(contained), e);
                }
            }

        }).getOrElse(new Supplier<Option<Album>>() {
            @Override
            public Option<Album> get() {
                // Fallback order: query the updated nodes first, then the destinations of moves,
                // then the default album.
                if (!updatedStorageNodes.isEmpty()) {
                    return createAlbumForSns(updatedStorageNodes);
                } else if ( ! Iterables.isEmpty(moved)) {
                    return createAlbumForSns(Iterables.transform(moved, StorageNodeMovement.TO));
                } else {
                    return defaultAlbum.map(new Option.Function<Album, Album>() {
                        @Override
                        public Album run(Album contained) {
                            // The default album is looked up again in the music model by artist
                            // and name, so the model's version is returned, not the instance that
                            // was passed in.
                            return musicModel.getCompliancy(musicModel.getIdForArtistAlbum(Artists.artistIterableName(contained.getArtists()), contained.getName())).getElement();
                        }
                    });

                }
            }

            // Asks the tag index for albums tagged with ALBUM_NAME among the given nodes.
            // TaggedUtils.onlyFirstOrNoAlbum reduces that result to an Option.
            private Option<Album> createAlbumForSns(final Iterable<? extends StorageNode> updatedStorageNodes) {
                QueryForTagged<TaggedAlbum> queryForAlbumsInUpdatesSns = QueryForTagged.create(taggedMusicModel).tagged(CommonTags.ALBUM_NAME).in(updatedStorageNodes);
                Collection<TaggedAlbum> taggedAlbums = tagIndex.retrieve(queryForAlbumsInUpdatesSns).unmodifiableCollection();
                return TaggedUtils.onlyFirstOrNoAlbum(taggedAlbums);
            }
        });
        return albumUpdateOrNull(album);
    }

    /**
     * A present album becomes AlbumUpdates.of(album); an absent one becomes the shared
     * NullAlbumUpdate.INSTANCE.
     */
    private AlbumUpdate albumUpdateOrNull(Option<Album> album) {
        return album.map(new Option.Function<Album, AlbumUpdate>() {
            @Override
            public AlbumUpdate run(Album contained) {
                return AlbumUpdates.of(contained);
            }
        }).getOrElse(NullAlbumUpdate.INSTANCE);
    }

    /**
     * Used when the resulting album is already known, as after an album move. The tag index is
     * still updated and removed albums are still deleted, but the albums the index returns are
     * discarded and the given album is written directly.
     */
    private AlbumUpdate updateTagIndexAndMusicModelFromAlbum(Option<Album> updatedAlbum, Collection<? extends StorageNode> updatedStorageNodes, Collection<? extends StorageNode> deletedStorageNodes, Iterable<StorageNodeMovement> moved) throws MusicModelException {
        updateAndDeleteFromTagIndex(updatedStorageNodes, deletedStorageNodes, moved);
        if (updatedAlbum.populated()) {
            this.musicModel.updateAlbum(updatedAlbum.get());
        }
        return albumUpdateOrNull(updatedAlbum);
    }
    
    @Override
    public Tuple<Iterable<Album>, Iterable<Album>> updateAndDeleteFromTagIndex(Collection<? extends StorageNode> updatedStorageNodes, Collection<? extends StorageNode> deletedStorageNodes, final Iterable<StorageNodeMovement> moved) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Will update the tag index with updates: "+updatedStorageNodes);
            LOG.debug("Will update the tag index with deletions: "+deletedStorageNodes);             
        }
        // Deleted nodes have their caches flushed before the index deletions below run.
        for (StorageNode sn : deletedStorageNodes) {
            sn.flushCache();
        }
        // The four calls run in this order: store updated nodes, store move destinations, delete
        // removed nodes, delete move sources. A move thus counts as a store at its target plus a
        // delete at its source. The combined results are copied into one list.
        List<StorageNodeUpdate> updates = ImmutableList.copyOf(Iterables.concat(
                this.tagIndex.storeQuietly(updatedStorageNodes.toArray(new StorageNode[updatedStorageNodes.size()])),
                this.tagIndex.storeQuietly(Iterables.toArray(Iterables.transform(moved, StorageNodeMovement.TO), StorageNode.class)),
                this.tagIndex.deleteQuietly(deletedStorageNodes.toArray(new StorageNode[deletedStorageNodes.size()])),
                this.tagIndex.deleteQuietly(Iterables.toArray(Iterables.transform(moved, StorageNodeMovement.FROM), StorageNode.class))
                ));
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("storageNodeUpdates: "+updates);
        }
        
        // The transformer splits the index updates into tagged updates and tagged deletions.
        StorageNodeUpdateToTaggedTransformer.TaggedUpdates createTagged = new StorageNodeUpdateToTaggedTransformer(this.taggedMusicModel, updates).createTagged();
        Set<Tagged> taggedUpdates = createTagged.updates;
        Set<Tagged> taggedDeletions = createTagged.deletions;

        
        if (LOG.isDebugEnabled()) {
            LOG.debug("taggedUpdates: "+taggedUpdates);
            LOG.debug("taggedDeletions: "+taggedDeletions);
        }
            
        
        // True only when none of the album's storage nodes is the source of a move. This keeps
        // albums that merely moved away out of both the removed set and the possibly-updated set.
        Predicate<TaggedAlbum> taggedAlbumWasNotMovedFrom = new Predicate<TaggedAlbum>() {
            @Override
            public boolean apply(TaggedAlbum input) {
                return !Iterables.any(moved, Predicates.compose(Predicates.in(input.getStorageNodes()), StorageNodeMovement.FROM));
            }
        };
                
        Collection<TaggedAlbum> distinctSiblingAlbumsUpdated = TaggedUtils.getDistinctSiblingAlbums(taggedUpdates);
        Iterable<TaggedAlbum> distinctSiblingAlbumsRemoved = Iterables.filter(TaggedUtils.getAlbumsFromOnlyAlbumsAndArtists(taggedDeletions), taggedAlbumWasNotMovedFrom);
        
        // Candidates are sibling albums of the deletions, minus the removed albums, minus the
        // updated albums, minus albums touching a move source. Example: an album that shows up
        // both as a sibling of a deletion and as updated is returned only once, as updated.
        Collection<TaggedAlbum> possibleUpdatesIfNotDeleted = Sets.newHashSet(TaggedUtils.getDistinctSiblingAlbums(taggedDeletions.toArray(new Tagged[taggedDeletions.size()])));
        // distinctSiblingAlbumsRemoved is a lazy filtered view, so it is copied before the
        // removal.
        possibleUpdatesIfNotDeleted.removeAll(ImmutableList.copyOf(distinctSiblingAlbumsRemoved));
        possibleUpdatesIfNotDeleted.removeAll(distinctSiblingAlbumsUpdated);
        Iterables.removeIf(possibleUpdatesIfNotDeleted, Predicates.not(taggedAlbumWasNotMovedFrom));
        

        
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("possibleUpdatesIfNotDeleted: "+possibleUpdatesIfNotDeleted);
            LOG.debug("distinctSiblingAlbumsUpdated: "+distinctSiblingAlbumsUpdated);
            LOG.debug("distinctSiblingAlbumsRemoved: "+distinctSiblingAlbumsRemoved);
        }
        
        // Removed albums are deleted from the music model here. Callers only receive the updated
        // albums and the possible updates.
        sendDeletes(distinctSiblingAlbumsRemoved);

        
        // Field a holds the albums that were certainly updated; field b holds albums that may have
        // changed because a sibling was deleted.
        return Tuple.create(TaggedUtils.albums(distinctSiblingAlbumsUpdated), TaggedUtils.albums(possibleUpdatesIfNotDeleted));
    }

    private void sendDeletes(Iterable<TaggedAlbum> distinctSiblingAlbumsRemoved) {
        // Pairs each removed album with its deduced artist.
        // GroupedDefaultMusicModelDeletionStrategy then decides the model changes with
        // decideUpdates and applies them with run.
        new GroupedDefaultMusicModelDeletionStrategy(Iterables.transform(distinctSiblingAlbumsRemoved, new Function<TaggedAlbum, Tuple<TaggedAlbum, TaggedArtist>>() {
            @Override
            public Tuple<TaggedAlbum, TaggedArtist> apply(TaggedAlbum arg0) {
                return Tuple.create(arg0, arg0.deduceArtist());
            }}), taggedMusicModel, this.musicModel).
            decideUpdates().
            run();
    }
    
    @Override
    protected Callable<AlbumUpdate> createChangeTagCallable(Album album, StorageNodeUpdater updater) {
        return new UpdateAllStorageNodesAlbumChangedThenUpdateMMCallable(album, updater);
    }

    @Override
    protected Callable<AlbumUpdate> createMoveTrackCallable(final Album album, final Track track, FileSystemAccess fileAccess, final StorageNode targetSn) {
        // Moves one track. Bus updates for the track's old nodes and the target node are locked
        // for the whole operation and unlocked in finally, even when the move throws.
        return new DeleteSomeStorageNodesAlbumChangedCallable(album, ImmutableList.<Track>of(track), fileAccess, targetSn) {
            @Override
            public AlbumUpdate call() throws IOException, StorageNodeStoreException, MusicModelException, InterruptedException {
                Collection<StorageNode> oldSns = ImmutableList.copyOf(Iterables.transform(tracks, CompliancyFunctions.STORAGE_NODE_FOR_TRACK));
                StorageNode[] oldSnsArray = oldSns.toArray(new StorageNode[oldSns.size()]);
                PlatformAlbumMapperImpl.this.storageNotificationBus.lockUpdates(StorageNotificationPredicates.forStorageNodes(oldSnsArray));
                PlatformAlbumMapperImpl.this.storageNotificationBus.lockUpdates(StorageNotificationPredicates.forStorageNodes(targetSn));
                try {
                    StorageNodeChanges updateStorageNodes = updateStorageNodes();
                    // Only created nodes that now exist, and removed nodes that no longer exist,
                    // reach the tag index. Example: if writing the target failed, the target does
                    // not exist and is not stored.
                    Collection<StorageNode> successfullyCreated = Collections2.filter(ImmutableList.copyOf(updateStorageNodes.updated), StorageNodePredicates.EXISTS);
                    Collection<StorageNode> successfullyRemoved  = Collections2.filter(ImmutableList.copyOf(updateStorageNodes.deleted), Predicates.not(StorageNodePredicates.EXISTS));
                    // The movements reported by updateStorageNodes are passed as moves, so their
                    // sources are deleted and their targets stored.
                    AlbumUpdate updateTagIndexAndMusicModelFromStorageNodes = updateTagIndexAndMusicModelFromStorageNodes(Option.some(this.album), successfullyCreated, successfullyRemoved, updateStorageNodes.moved);
                    return updateTagIndexAndMusicModelFromStorageNodes;
                } finally {
                    PlatformAlbumMapperImpl.this.storageNotificationBus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(oldSnsArray));
                    PlatformAlbumMapperImpl.this.storageNotificationBus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(targetSn));
                }
            }
        };
    }
    
    /**
     * Moves a whole album. Sources are the first element of each toMove pair and destinations the
     * second. Both sets are locked on the bus during the move.
     */
    private class MoveAlbumAndInformPlatformCallable extends MoveAlbumCallable {
        public MoveAlbumAndInformPlatformCallable(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) {
            super(album, fileAccess, toMove);
        }

        @Override
        public Tuple<AlbumUpdate, List<Tuple<StorageNodeMovement, Execution>>> call() throws Exception {
            StorageNode[] sources = Iterables.toArray(Collections2.transform(toMove, TupleFunctions.<StorageNode>A()), StorageNode.class);
            StorageNode[] destinations = Iterables.toArray(Collections2.transform(toMove, TupleFunctions.<StorageNode>B()), StorageNode.class);
            PlatformAlbumMapperImpl.this.storageNotificationBus.lockUpdates(StorageNotificationPredicates.forStorageNodes(sources));
            PlatformAlbumMapperImpl.this.storageNotificationBus.lockUpdates(StorageNotificationPredicates.forStorageNodes(destinations));
            try {
                MovedAlbumResult doMove = doMove();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Movement results: "+doMove);
                }
                // Only movements whose Execution satisfies ExecutionPredicates.SUCCESS are applied
                // to the tag index.
                Iterable<StorageNodeMovement> successfulMovements = Iterables.transform(Iterables.filter(doMove.movements, Predicates.compose(ExecutionPredicates.SUCCESS, Tuple.<StorageNodeMovement, Execution>getB())), TupleFunctions.<StorageNodeMovement>A());
                // The moved album from doMove is written directly to the model. The full movement
                // list, failures included, is returned beside the update.
                Tuple<AlbumUpdate, List<Tuple<StorageNodeMovement, Execution>>> tuple = Tuple.create(updateTagIndexAndMusicModelFromAlbum(Option.some(doMove.album), ImmutableList.<StorageNode>of(), ImmutableList.<StorageNode>of(), successfulMovements), doMove.movements);
                return tuple;
            } finally {
                PlatformAlbumMapperImpl.this.storageNotificationBus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(sources));
                PlatformAlbumMapperImpl.this.storageNotificationBus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(destinations));
            }
        }}
    
    @Override
    protected MoveAlbumCallable createMoveAlbumCallable(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) {
        return new MoveAlbumAndInformPlatformCallable(album, fileAccess, toMove);
    }
        
    @Override
    public AlbumUpdate updated(final Collection<? extends StorageNode> affected) {
        Callable<AlbumUpdate> task = new Callable<AlbumMapper.AlbumUpdate>() {
            @Override
            public AlbumUpdate call() throws Exception {
                return updateTagIndexAndMusicModelFromStorageNodes(Option.<Album>none(), affected, Collections.<StorageNode>emptyList(), Collections.<StorageNodeMovement>emptyList());
            }
        };
        try {
            return submit(task);
        } catch (Exception e) {
            throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName() + "\n" + ExceptionUtils.getStackTrace(e), e);
        }
    }
}
