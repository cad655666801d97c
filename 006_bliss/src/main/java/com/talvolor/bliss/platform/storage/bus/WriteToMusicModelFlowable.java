/*
 * Turns each batch of tagged updates into music model events, writing albums into a writeable
 * music model along the way. Updated tagged items are converted to albums and each album is passed
 * to albumUpdated. Once those are done, the deleted tagged items are converted the same way and
 * each album is passed to albumDeleted. Every written album is re-emitted as its update or delete
 * event, so downstream sees one event per album written.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.StorageNodeUpdateToTaggedTransformer;
import com.google.common.collect.ImmutableList;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.functions.Consumer;
import io.vavr.API;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Persist tags from tagged set
 *
 */
public class WriteToMusicModelFlowable {

    private static final Logger LOG = Logger.getLogger(WriteToMusicModelFlowable.class);
    /**
     * Used both as the maximum number of tagged-update batches processed at once and as the
     * prefetch of each inner stream.
     */
    private static final int TAGGED_ALBUM_BATCH_SIZE = 5;

    /**
     * The outer flatMap passes delayErrors as false, so an error from converting or writing any
     * batch ends the whole stream at once.
     */
    public static FlowableTransformer<StorageNodeUpdateToTaggedTransformer.TaggedUpdates, MusicModelEvent> transformer(
            FlowableTransformer<Set<Tagged>, Album> convertTaggedToAlbums,
            WriteableMusicModel musicModel) {


        // Pairs updates with deletions so both sets stay reachable in the inner stream and in the
        // deletion log message.
        return taggedUpdateFlowables -> taggedUpdateFlowables
                .map(tu ->
                        API.Tuple(tu.updates, tu.deletions)
                )
                .flatMap(t ->
                        Flowable.just(t._1)
                                .compose(convertTaggedToAlbums)
                                .map(MusicModelEvent::update)
                                .flatMap(e ->
                                        // Album tags have been updated
                                        Flowable.just(e.album())
                                        .compose(writeUpdateToMusicModel(musicModel))
                                        .map(a -> e)
                                )
                                .concatWith(
                                        // Album(s) have been entirely deleted due to physical deletion or tag changes -> write
                                        // deletions to music model
                                        Flowable.just(t._2)
                                        .compose(convertTaggedToAlbums)
                                        .map(MusicModelEvent::delete)
                                        .flatMap(e ->
                                                Flowable.just(e.album())
                                                .compose(writeDeleteToMusicModel(musicModel))
                                                .doOnNext(a -> {
                                                    LOG.info("Deleted " + a.getName() + " due to tagged update deletions: " + t._2 + " (updates were: " + t._1 + ")");
                                                })
                                                .map(a -> e)
                                        )
                                )
                , false, TAGGED_ALBUM_BATCH_SIZE, TAGGED_ALBUM_BATCH_SIZE);

    }

    public static FlowableTransformer<Album, Album> writeUpdateToMusicModel(WriteableMusicModel musicModel) {
        return writeToMusicModel(musicModel::albumUpdated);

    }

    public static FlowableTransformer<Album, Album> writeDeleteToMusicModel(WriteableMusicModel musicModel) {
        // albumDeleted takes a list, so each single album is wrapped in a one-element immutable
        // list.
        return writeToMusicModel(a -> musicModel.albumDeleted(ImmutableList.of(a)));

    }

    /**
     * Writes are side effects only: mmOp runs for each album and the same album goes downstream
     * unchanged, so an mmOp that throws fails the stream.
     */
    public static FlowableTransformer<Album, Album> writeToMusicModel(Consumer<Album> mmOp) {
        return (albumFlowable) -> albumFlowable
                .doOnNext(mmOp);
    }
}
